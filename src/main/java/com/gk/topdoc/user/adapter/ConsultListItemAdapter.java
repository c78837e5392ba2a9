/*
 * Binds consultation summaries (ConsultCaseBean) to rows of item_consult_list, recycling rows
 * through a ViewHolder stored in the row tag. Each row shows the creation time, the doctor, the
 * first question and a state label taken from the online_state string array. A new-reply marker, a
 * text colour and an optional auto-close notice are all chosen from the bean's status and
 * counters. The three constructors differ only in whether they register the inherited scroll
 * listener on a GridView or a ListView.
 */
package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;

public class ConsultListItemAdapter extends ArrayListAdapter<ConsultCaseBean>
{
	/**
	 * Loaded once per adapter from R.array.online_state and indexed by status - 1, so every status
	 * must fall between 1 and the array's length.
	 */
	public String[] stateArr = null;
	public GKApp mApp = GKApp.getInstance();

	public ConsultListItemAdapter(Activity context)
	{
		super(context);
		mImageLoader = ImageLoader.getInstance(context);		
		stateArr = context.getResources().getStringArray(R.array.online_state);
	}

	public ConsultListItemAdapter(Activity context,GridView gridView)
	{
		super(context);
		gridView.setOnScrollListener(onScrollListener);
		mImageLoader = ImageLoader.getInstance(context);	
		stateArr = context.getResources().getStringArray(R.array.online_state);
	}

	public ConsultListItemAdapter(Activity context,ListView listView)
	{
		super(context);
		listView.setOnScrollListener(onScrollListener);
		mImageLoader = ImageLoader.getInstance(context);
		stateArr = context.getResources().getStringArray(R.array.online_state);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder;
		final ConsultCaseBean bean = mList.get(position);
		
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(R.layout.item_consult_list, null);
			holder = new ViewHolder();
			holder.createtime = (TextView) row.findViewById(R.id.consult_create_time);
			holder.content = (TextView) row.findViewById(R.id.consult_content);
			holder.docname = (TextView) row.findViewById(R.id.consult_doc_name);
			holder.title = (TextView) row.findViewById(R.id.consult_doc_title);
			holder.state = (TextView) row.findViewById(R.id.consult_state);
			holder.showClose = (TextView) row.findViewById(R.id.consult_show_close);
			holder.haveNew = (ImageView) row.findViewById(R.id.consult_new);
			row.setTag(holder);
		} else {
			holder=(ViewHolder) row.getTag();
		}
		
		// The creation time is formatted into the consult_create_time string resource rather than
		// shown raw.
		String time = mContext.getResources().getString(R.string.consult_create_time,bean.createtime);
		holder.createtime.setText(time);
		holder.docname.setText(String.valueOf(bean.docname));
		holder.title.setText("(" + bean.doctitle + ")");
		// Prefixed with Q:, so a first question 头痛 shows as Q:头痛.
		holder.content.setText("Q:"+bean.contentFirst);
		holder.state.setText(stateArr[bean.status - 1]);
		if (bean.unreadcount > 0) {//有新回复
			holder.haveNew.setVisibility(View.VISIBLE);
		} else {
			holder.haveNew.setVisibility(View.GONE);
		}
		
		// Statuses 1, 3 and 5 are red; 2, 4 and 6 to 9 are gray. For statuses 4, 7, 8 and 9, an
		// uncommented case also gets " 未评论" appended to the label set above, so this switch must
		// run after the setText from stateArr.
		switch (bean.status) {
		case 1:
			holder.state.setTextColor(mContext.getResources().getColor(R.color.red));;
			break;
		case 2:	
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;
		case 3:
			holder.state.setTextColor(mContext.getResources().getColor(R.color.red));
			break;	
		case 4:	
			if (!bean.comment) {//未评论 追加"未评论"
				holder.state.setText(holder.state.getText()+" 未评论");
			}
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;
		case 5:
			holder.state.setTextColor(mContext.getResources().getColor(R.color.red));
			break;	
		case 6:
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;	
		case 7:
			if (!bean.comment) {//未评论 追加"未评论"
				holder.state.setText(holder.state.getText()+" 未评论");
			}
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;	
		case 8:
			if (!bean.comment) {//未评论 追加"未评论"
				holder.state.setText(holder.state.getText()+" 未评论");
			}
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;	
		case 9:
			if (!bean.comment) {//未评论 追加"未评论"
				holder.state.setText(holder.state.getText()+" 未评论");
			}
			holder.state.setTextColor(mContext.getResources().getColor(R.color.gray));
			break;	
		default:
			break;
		}
		// The notice shows only for status 3 with autocloseday of 3 or less: 0 fills the resource
		// with 今, and 2 fills it with "2". Other rows hide it explicitly, so a recycled row does
		// not keep an earlier notice.
		if (bean.status==3&&bean.autocloseday<=3) {//显示X天后自动关闭
			if (bean.autocloseday==0) {//今天后
				holder.showClose.setText(mContext.getResources().getString(R.string.consult_state_will_close,"今"));
			} else {
				holder.showClose.setText(mContext.getResources().getString(R.string.consult_state_will_close,String.valueOf(bean.autocloseday)));				
			}
			holder.showClose.setVisibility(View.VISIBLE);
		} else {//不是允许显示的状态
			holder.showClose.setVisibility(View.GONE);
		}
		
		return row;
	}

	/**
	 * Looked up once per inflated row and kept in its tag, so later binds skip findViewById.
	 */
	class ViewHolder
	{
		TextView title;
		ImageView haveNew;
		TextView docname;
		TextView content;
		TextView state;
		TextView createtime;
		TextView showClose;
	}
}
