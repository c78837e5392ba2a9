/*
 * Supplies rows for a list of disease categories; each row is the item_dislist_view layout with a
 * background picked by its position from eight preloaded drawables. The item count follows the
 * items list, plus one extra slot while isEnd is false.
 */
package com.gk.topdoc.user.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.beans.detail.DiseasesBean;

import java.util.List;

public class DisListAdapter extends BaseAdapter {
	/**
	 * Only its size is read here; the beans themselves are not read when rows are bound.
	 */
	public List<DiseasesBean> items;
	/**
	 * When false, getCount reports one more row than items holds, so 5 beans give 6 rows.
	 */
	public boolean isEnd=true;
	private Context context;
	private LayoutInflater mInflater;
	private Resources resources;
	/**
	 * Positions 0 to 7 map in order to the drawables loaded in initBackgrounds.
	 */
	private Drawable[] backgrounds=new Drawable[8];
	
	
	public DisListAdapter(Context context,List<DiseasesBean> items){
		super();
		this.context=context;
		mInflater = LayoutInflater.from(context);
		this.items=items;
		resources=context.getResources();
		initBackgrounds();
	}
	
	/**
	 * Loads all eight drawables once in the constructor, so getView only indexes the array.
	 */
	private void initBackgrounds(){
		backgrounds[0]=resources.getDrawable(R.drawable.tangniaobing_bg);
		backgrounds[1]=resources.getDrawable(R.drawable.zhongliu_bg);
		backgrounds[2]=resources.getDrawable(R.drawable.xinxueguan_bg);
		backgrounds[3]=resources.getDrawable(R.drawable.erke_bg);
		backgrounds[4]=resources.getDrawable(R.drawable.fuke_bg);
		backgrounds[5]=resources.getDrawable(R.drawable.huxi_bg);
		backgrounds[6]=resources.getDrawable(R.drawable.pifu_bg);
		backgrounds[7]=resources.getDrawable(R.drawable.gaoxueya_bg);
	}
	
	@Override
	public int getCount() {
		int size= items.size();
		if(!isEnd) size++;
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than a DiseasesBean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		//判断是否为空
		if(convertView==null||convertView.getTag()==null){
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_dislist_view, null);
			holder.img=(ImageView) convertView.findViewById(R.id.dis_img);
			convertView.setTag(holder);
		}else{
			holder= (ViewHolder) convertView.getTag();
		}
		
		// The background is picked by position, not by the bean at that position; a slot past the
		// eighth, such as the extra one while isEnd is false, gets none.
		convertView.setBackgroundDrawable(position < backgrounds.length ? backgrounds[position] : null);
		return convertView;
	}
	
	private class ViewHolder{
		ImageView img;
	}
	
}
