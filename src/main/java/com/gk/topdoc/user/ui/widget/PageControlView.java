package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gk.topdoc.user.R;

/**
 * Row of page dots under a pager; the current page's dot is the selected one.
 */
public class PageControlView extends LinearLayout {

	/** Number of pages; set before generatePageControl. */
	public int count;

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void generatePageControl(int currentIndex) {
		// Old dots go first, so calling again with a new index redraws the row instead of adding
		// to it.
		removeAllViews();
		// 4 dp in pixels, e.g. 8 px at density 2.0.
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		// With count 0 the row stays empty. An index outside 0..count-1 leaves every dot
		// unselected.
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(i == currentIndex ? R.drawable.index_page_control_s
					: R.drawable.index_page_control_u);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			addView(dot, lp);
		}
	}
}
