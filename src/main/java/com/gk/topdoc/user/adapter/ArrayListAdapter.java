package com.gk.topdoc.user.adapter;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.gk.topdoc.user.utils.syncImage.ImageLoader;

import java.util.List;

/**
 * Base for the list adapters: holds the activity, the shared image loader and the caller's list.
 * Subclasses only build rows in getView.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	/**
	 * Stays null until setList is called; getCount then reports zero rows.
	 */
	protected Activity mContext;
	protected List<T> mList;
	protected ImageLoader mImageLoader;

	/**
	 * Given to the list or grid by the subclasses that take one; rows are bound as they appear,
	 * so scrolling needs no extra handling.
	 */
	protected AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	public ArrayListAdapter(Activity context) {
		mContext = context;
		mImageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
	 */
	public void setList(List<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as empty, so the view shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}
}
