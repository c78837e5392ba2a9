package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullToRefreshView for the phone-case detail screen, with listener types of its own.
 */
public class MyPullToRefreshView extends PullToRefreshView {

	public MyPullToRefreshView(Context context) {
		super(context);
	}

	public MyPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * These are types separate from the base class's listeners, so the base setters do not accept
	 * them.
	 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(MyPullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(MyPullToRefreshView view);
	}
}
