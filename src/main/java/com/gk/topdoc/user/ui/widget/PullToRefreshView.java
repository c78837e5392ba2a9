/*
 * Handles both pulls with one value, the header's top margin. At rest it is -headerHeight; a pull
 * down raises it toward 0, and a pull up lowers it further, pushing the content up and the footer
 * into view. onInterceptTouchEvent takes the gesture from the child only when startsPull finds the
 * list at its top or end. onTouchEvent then moves the margin. On release it either sets a
 * refreshing flag and calls the listener, or snaps back. While a flag is set, no pull starts until
 * the matching on...RefreshComplete clears it.
 */
package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gk.topdoc.user.R;

/**
 * Vertical container around one list or grid: pulling down at its top shows a refresh header,
 * pulling up at its end shows a load-more footer. Releasing past the header (or footer) height
 * calls the listener; the caller hides it again with on...RefreshComplete.
 * The header sits above the top edge (negative top margin); moving that margin moves everything.
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Direction of the current gesture: set by startsPull, and cleared on down and on release.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	private View mHeaderImage;
	private View mHeaderProgress;
	private TextView mHeaderText;
	private View mFooterImage;
	private View mFooterProgress;
	private TextView mFooterText;
	private int mHeaderHeight;
	private int mFooterHeight;
	private AdapterView<?> mAdapterView;

	/**
	 * Moves shorter than this stay with the child, so taps and small scrolls are not taken.
	 */
	private int mTouchSlop;
	/**
	 * Raw screen y is used so that moving the header, which shifts this view's content, does not
	 * change the coordinates.
	 */
	private float mLastMotionY;
	private int mPullState = PULL_NONE;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderImage = mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		// Needs a fixed pixel height in refresh_header; that value is both the hidden offset and
		// the release threshold.
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		mHeaderHeight = lp.height;
		lp.topMargin = -mHeaderHeight;
		// Index 0 puts the header above every child inflated from XML later.
		addView(mHeaderView, 0, lp);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added here, after the XML children exist, so the footer ends up last.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this,
				false);
		mFooterImage = mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterHeight = mFooterView.getLayoutParams().height;
		addView(mFooterView);
		// The last AdapterView child wins; with none, startsPull always returns false and nothing
		// can be pulled.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}

	/**
	 * Must be called when the refresh work ends; until then mHeaderRefreshing blocks every new
	 * pull.
	 */
	public void onHeaderRefreshComplete() {
		mHeaderRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		// The footer has no margin of its own, so restoring the header margin to -headerHeight is
		// what slides the footer back out of view.
		setHeaderTopMargin(-mHeaderHeight);
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only the start point is stored here. Later moves measure from the down point, so the
			// slop applies to the total distance.
			mLastMotionY = e.getRawY();
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the gesture from the child; from here on the events come to
			// onTouchEvent.
			return startsPull(e.getRawY() - mLastMotionY);
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float y = e.getRawY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = PULL_NONE;
			// Claims the gesture when no child took the down, so the following moves arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			float deltaY = y - mLastMotionY;
			// Until a pull starts, moves are swallowed and mLastMotionY stays at the down point.
			if (mPullState == PULL_NONE && !startsPull(deltaY)) {
				return true;
			}
			mLastMotionY = y;
			if (mPullState == PULL_DOWN) {
				// With a 60 px header the margin starts at -60. A 120 px finger move adds 60, so
				// the margin reaches 0, the header is fully shown, and the hint switches to
				// release.
				int top = changeHeaderTopMargin(deltaY);
				mHeaderText.setText(top >= 0 ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			} else {
				int top = changeHeaderTopMargin(deltaY);
				// The footer is fully shown when the margin reaches -(header + footer). With 60
				// and 50 that is -110, which takes 100 px of finger travel.
				mFooterText.setText(-top >= mHeaderHeight + mFooterHeight
						? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int top = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				// Short of the threshold, the view snaps back and no listener is called.
				if (top >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			} else if (mPullState == PULL_UP) {
				if (-top >= mHeaderHeight + mFooterHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			}
			mPullState = PULL_NONE;
			return true;
		default:
			return true;
		}
	}

	/**
	 * Decides whether a vertical move starts a pull: down at the top of the content, up at its
	 * end, and never while a refresh is running.
	 */
	private boolean startsPull(float deltaY) {
		// A running refresh, a missing list, or a move within the slop never starts a pull.
		if (mHeaderRefreshing || mFooterRefreshing || mAdapterView == null
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0 && isContentAtTop()) {
			mPullState = PULL_DOWN;
			return true;
		}
		if (deltaY < 0 && isContentAtEnd()) {
			mPullState = PULL_UP;
			return true;
		}
		return false;
	}

	private boolean isContentAtTop() {
		View first = mAdapterView.getChildAt(0);
		// The first row must be at position 0 and not scrolled under the top padding. An empty
		// list has no child and counts as both top and end.
		return first == null || (mAdapterView.getFirstVisiblePosition() == 0
				&& first.getTop() >= mAdapterView.getPaddingTop());
	}

	private boolean isContentAtEnd() {
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return last == null || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom());
	}

	private void headerRefreshing() {
		mHeaderRefreshing = true;
		// Margin 0 keeps the whole header visible while it refreshes.
		setHeaderTopMargin(0);
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterRefreshing = true;
		// Holds the footer fully in view while loading.
		setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
		mFooterImage.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/** Moves by half the finger distance, so the pull feels heavier than a scroll. */
	private int changeHeaderTopMargin(float deltaY) {
		// Clamping stops each pull at the rest position. For example, during PULL_DOWN a margin of
		// -60 and a deltaY of -30 give -75, which is clamped back to -60.
		int top = (int) (getHeaderTopMargin() + deltaY * 0.5f);
		if (mPullState == PULL_DOWN && top < -mHeaderHeight) {
			top = -mHeaderHeight;
		} else if (mPullState == PULL_UP && top > -mHeaderHeight) {
			top = -mHeaderHeight;
		}
		setHeaderTopMargin(top);
		return top;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.topMargin = topMargin;
		// Setting the params again triggers a new layout, so the shift shows at once.
		mHeaderView.setLayoutParams(lp);
		invalidate();
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
