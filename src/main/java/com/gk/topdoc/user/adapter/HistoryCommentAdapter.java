/*
 * Fills one list or grid row per CommentBean with its score, author, content and time, reusing
 * recycled rows through a ViewHolder kept in the row's tag. The ListView and GridView constructors
 * also attach the inherited onScrollListener to that view; the one-argument constructor leaves
 * scrolling as it is.
 */
package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gk.topdoc.user.R;
import com.gk.topdoc.user.http.beans.detail.CommentBean;
import com.gk.topdoc.user.utils.StringUtil;

public class HistoryCommentAdapter extends ArrayListAdapter<CommentBean> {

	public HistoryCommentAdapter(Activity context) {
		super(context);
	}

	public HistoryCommentAdapter(Activity context, ListView listView) {
		super(context);
		listView.setOnScrollListener(onScrollListener);

	}

	public HistoryCommentAdapter(Activity context, GridView gridView) {
		super(context);
		gridView.setOnScrollListener(onScrollListener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View view = convertView;
		// A null convertView means there is no row to recycle, so a row is inflated and its four
		// child views are cached in the tag, letting later calls skip findViewById.
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_comment_view, null);
			holder = new ViewHolder();
			holder.star = (RatingBar) view.findViewById(R.id.his_comm_score);
			holder.content = (TextView) view.findViewById(R.id.his_comm_content);
			holder.time = (TextView) view.findViewById(R.id.his_comm_time);
			holder.author = (TextView) view.findViewById(R.id.his_comm_author);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.star.setRating(mList.get(position).comscore);
		// The author name is shown only after passing through StringUtil.strDoPrivacy, never as
		// stored in the bean.
		holder.author.setText(StringUtil.strDoPrivacy(mList.get(position).comperson));
		holder.content.setText(mList.get(position).comcontent);
		holder.time.setText(mList.get(position).comtime);
		return view;
	}

	/**
	 * Holds the child views of one inflated row; it is attached with setTag and read back with
	 * getTag when the row is recycled.
	 */
	class ViewHolder {
		RatingBar star;
		TextView content;
		TextView author;
		TextView time;

	}

}
