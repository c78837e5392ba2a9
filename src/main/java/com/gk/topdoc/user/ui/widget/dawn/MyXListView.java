package com.gk.topdoc.user.ui.widget.dawn;

import android.content.Context;
import android.util.AttributeSet;

import com.gk.topdoc.user.ui.widget.XListView;

/**
 * The phone-case list's pull-to-refresh list; it behaves exactly like XListView.
 */
public class MyXListView extends XListView {

	public MyXListView(Context context) {
		super(context);
	}

	public MyXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The same listener under this list's own name, so callers can implement
	 * MyXListView.IXListViewListener.
	 */
	public interface IXListViewListener extends XListView.IXListViewListener {
	}
}
