/*
 * Shows doctors as rows of item_doclist_view, each with a head picture, name, title, hospital and
 * badges for the onlineallow and phoneallow flags. getView recycles rows through a ViewHolder in
 * the row tag and rebinds every visible field for the doctor at that position. It also attaches a
 * click handler that records an analytics event and opens DocsIndexActivity with the doctor's
 * details as extras.
 */
package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.beans.detail.DoctorBean;
import com.gk.topdoc.user.ui.DocsIndexActivity;
import com.gk.topdoc.user.utils.syncImage.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class DocListAdapter extends ArrayListAdapter<DoctorBean> {

	/**
	 * In this class, only this constructor assigns mImageLoader, which getView uses for every row.
	 */
	public DocListAdapter(Activity context) {
		super(context);
		mImageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Registers the inherited onScrollListener on the list; the GridView constructor below does
	 * the same for a grid.
	 */
	public DocListAdapter(Activity context, ListView listView) {
		super(context);
		listView.setOnScrollListener(onScrollListener);
	}

	public DocListAdapter(Activity context, GridView gridView) {
		super(context);
		gridView.setOnScrollListener(onScrollListener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = mContext.getLayoutInflater().inflate(
					R.layout.item_doclist_view, null);
			holder = new ViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.doc_headpic);
			holder.isOnline = (TextView) row.findViewById(R.id.doc_isonline);
			holder.isPhone = (TextView) row.findViewById(R.id.doc_isphone);
			holder.docName = (TextView) row.findViewById(R.id.doc_name);
			holder.docTitle = (TextView) row.findViewById(R.id.doc_title);
			holder.docDepart = (TextView) row.findViewById(R.id.doc_depart);
			holder.docLine = (TextView) row.findViewById(R.id.doc_divide_line);
			holder.docHLine = (ImageView) row.findViewById(R.id.doc_h_line);
			holder.docVLine = (ImageView) row.findViewById(R.id.doc_v_line);
			holder.container = row.findViewById(R.id.online_container);
			
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		final DoctorBean bean = mList.get(position);
		// Resets to the default picture before queuing the load, so a recycled row does not keep
		// the previous doctor's picture.
		holder.image.setImageResource(R.drawable.doc_headpic_item_default);
		mImageLoader.addTask("https://files.clinicapp.example/file?service=userfile&operation=getheadpicture&thumbnail=1&name="
				+ bean.headpic, holder.image, 3);
		holder.docName.setText(bean.name);
		holder.docTitle.setText(bean.title);
		holder.docDepart.setText(bean.hospitalname);

		boolean isOnline = bean.onlineallow;
		boolean isPhone = bean.phoneallow;

		// With both flags true the docLine divider shows, with only one it hides, and with neither
		// the whole badge container hides too. For example, onlineallow true and phoneallow false
		// leaves the container and the online badge visible and hides the phone badge and the
		// divider.
		if(isOnline && isPhone){
			holder.docLine.setVisibility(View.VISIBLE);
		}else{
			holder.docLine.setVisibility(View.GONE);
		}
		if (!isOnline && !isPhone) {
			holder.container.setVisibility(View.GONE);
		}else
			holder.container.setVisibility(View.VISIBLE);

		if (!isOnline) {
			holder.isOnline.setVisibility(View.GONE);
		}else
			holder.isOnline.setVisibility(View.VISIBLE);

		if (!isPhone) {
			holder.isPhone.setVisibility(View.GONE);
		}else
			holder.isPhone.setVisibility(View.VISIBLE);
		
		// The horizontal line shows on even positions (0, 2, 4) and hides on odd ones.
		if(position % 2 != 0)
			holder.docHLine.setVisibility(View.GONE);
		else
			holder.docHLine.setVisibility(View.VISIBLE);
		
		// A new listener is set on each bind and captures this position's bean, so a recycled row
		// always opens the doctor it currently shows. The event label is doc_ plus the id, so
		// doctor 15 logs doc_15.
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(mContext, "onclick_doctor", "doc_"+bean.id);
				
				Intent tar = new Intent(mContext, DocsIndexActivity.class);
				tar.putExtra("doctorid", bean.id);
				tar.putExtra("headpic", bean.headpic);
				tar.putExtra("title", bean.title);
				tar.putExtra("name", bean.name);
				tar.putExtra("hospital", bean.hospitalname);
				tar.putExtra("department", bean.department);
				tar.putExtra("diseasename", bean.diseasename);
				tar.putExtra("onlineallow", bean.onlineallow);
				tar.putExtra("phoneallow", bean.phoneallow);
				tar.putExtra("diseaseid", bean.diseaseid);
				mContext.startActivity(tar);
			}
		});

		return row;
	}

	class ViewHolder {
		ImageView image;
		TextView isOnline;
		TextView isPhone;
		TextView docName;
		TextView docDepart;
		TextView docTitle;
		TextView docLine;
		ImageView docHLine;
		ImageView docVLine;
		View container;
	}
}
