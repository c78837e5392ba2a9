/*
 * Follows the finger by raw y in onTouchEvent. At position 0 a move grows or shrinks the header
 * container's height. At the end of the list, with pull-load enabled, it grows the footer's bottom
 * margin instead. On release the header either starts a refresh, collapses, or stays at full
 * height while refreshing. The footer starts a load past 50 px and drops back to 0.
 * mPullRefreshing and mPullLoading mark running work; the caller clears them with stopRefresh and
 * stopLoadMore. Every event still reaches ListView, so normal scrolling keeps working.
 */
package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gk.topdoc.user.R;

/**
 * ListView with a pull-down header (refresh) and a pull-up or tap footer (load more). The header
 * is always list position 0, so data row n is at position n + 1.
 */
public class XListView extends ListView {

	/** Pull distance is divided by this, so the header follows the finger at a slower pace. */
	private final static float OFFSET_RATIO = 1.8f;
	/** Footer raise, in px, past which releasing loads more. */
	private final static int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * Header display states passed to setHeaderState.
	 */
	private final static int HEADER_NORMAL = 0;
	private final static int HEADER_READY = 1;
	private final static int HEADER_REFRESHING = 2;

	/**
	 * -1 means no gesture is in progress. If a gesture's first event is not a down, the first move
	 * measures a delta of 0.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderViewHeight;
	/**
	 * True from startRefresh until stopRefresh. While set, the hint stays on loading, and a
	 * release leaves the header at full height.
	 */
	private boolean mPullRefreshing = false;

	public XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Makes sure the footer is added only once, however many times setAdapter is called.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The wrapper stays in the list while the inner container, starting at height 0, is what
		// grows, so the header takes no space at rest.
		mHeaderView = new LinearLayout(context);
		mHeaderContainer = LayoutInflater.from(context).inflate(R.layout.item_xlistview_header,
				null);
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer
				.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		// The content has a fixed height in the layout, so it is known before any layout pass.
		mHeaderViewHeight = mHeaderContainer.findViewById(R.id.xlistview_header_content)
				.getLayoutParams().height;
		// Added as not selectable, with no data, so taps on it produce no item click.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
		// Stays hidden until setPullLoadEnable(true).
		mFooterView.hide();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes last, after any footer the caller added before the first setAdapter.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Disabling also drops the click listener, so the hidden footer cannot start a load.
		if (!enable) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending load, so the footer shows the normal hint.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
		}
		// The header collapses at once, whether or not a refresh was running.
		setHeaderState(HEADER_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Pulling back past the top gives negative heights; these are clamped to 0.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer
				.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == HEADER_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == HEADER_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		if (state == HEADER_REFRESHING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else if (state == HEADER_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void updateHeaderHeight(float delta) {
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			// The hint switches to ready once the header is taller than its content. With an 80 px
			// content, a visible height of 90 shows ready.
			setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? HEADER_READY
					: HEADER_NORMAL);
		}
		// Keeps the list at the top so the growing header stays in view.
		setSelection(0);
	}

	private void updateFooterHeight(float delta) {
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA ? XListViewFooter.STATE_READY
					: XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(HEADER_REFRESHING);
		setHeaderVisibleHeight(mHeaderViewHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Ignores a tap or pull while a load is already running, so onLoadMore is not called
		// twice.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private boolean isAtEnd() {
		// Positions count the header and footer rows, so this is true when the footer row is
		// visible.
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header comes first. Once it is partly shown it also shrinks on upward moves. For
			// example, a 36 px move down grows it by 20 (36 / 1.8).
			if (getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (mEnablePullLoad && isAtEnd()
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// Negated, so an upward finger move (negative delta) raises the margin.
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				// Past full height and not refreshing: start a refresh. Below it: collapse.
				// Already refreshing: settle at full height.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				} else if (!mPullRefreshing) {
					setHeaderVisibleHeight(0);
				} else {
					setHeaderVisibleHeight(mHeaderViewHeight);
				}
			}
			if (mFooterView.getBottomMargin() > 0) {
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				// The margin always drops back to 0 on release, whether or not a load started.
				mFooterView.setBottomMargin(0);
			}
			break;
		default:
			break;
		}
		// Always handed on, so the list scrolls as usual underneath the header and footer changes.
		return super.onTouchEvent(ev);
	}

	/**
	 * Pull-down released past the header height: onRefresh. Pull-up released past the footer
	 * threshold, or a tap on the footer: onLoadMore. Call stopRefresh / stopLoadMore when done.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
