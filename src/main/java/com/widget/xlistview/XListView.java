/*
 * Adds a header whose visible height is its layout height, starting at 0, and a footer whose
 * content bottom margin grows when pulled, and drives both from raw finger movement in
 * onTouchEvent. The movement is scaled down and applied only while the list sits at its first or
 * last row. Height or margin against a threshold picks the ready hint. On release that starts the
 * refresh or load, and the header or footer then scrolls back through a Scroller that
 * computeScroll reads each frame. mPullRefreshing and mPullLoading keep pulls and footer taps from
 * starting an action again before the matching stop call.
 */
package com.widget.xlistview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.daltezo.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer.
 * Pulling the header down past its height and releasing calls onRefresh; startRefresh does the
 * same from code. The footer shows only after setPullLoadEnable(true); a tap on it, or pulling
 * up past the end of the list, calls onLoadMore. stopRefresh/stopLoadMore/stopLoad end them.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/** Finger travel is divided by this, so the header follows the finger at a slower pace. */
	private static final float OFFSET_RADIO = 1.8f;
	/** Pulling up past the end by more than this (px) and releasing loads more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Length in ms of each scroll-back of the header or footer.
	 */
	private static final int SCROLL_DURATION = 300;

	private IXListViewListener mListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private View mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Height past which a release refreshes, and the height the header rests at while refreshing;
	 * taken from the content's height in the header layout.
	 */
	private int mHeaderContentHeight;
	/**
	 * setHeaderState does nothing when asked for the state already held here.
	 */
	private int mHeaderState = STATE_NORMAL;

	private LinearLayout mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mFooterAdded;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	/**
	 * Once a drag is judged horizontal, mHorizontalMove holds until UP or CANCEL, so the list
	 * stays out of that whole gesture.
	 */
	private boolean mHorizontalMoveAble;
	private boolean mHorizontalMove;
	private float mDownX, mDownY;
	private int mTouchSlop;

	/**
	 * -1 means no move is being tracked. onTouchEvent takes a starting point from the first event
	 * it sees, even when the DOWN went elsewhere.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/** Which of the two is being scrolled back by mScroller. */
	private boolean mScrollBackHeader;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderView = (LinearLayout) View.inflate(context, R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderContentHeight = mHeaderContent.getLayoutParams().height;
		// The header starts collapsed at height 0; pulling or startRefresh grows it.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// A non-selectable header at position 0, so getFirstVisiblePosition() == 0 means the
		// header row is on screen.
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) View.inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while a load runs, or with loading disabled, do nothing.
				if (mEnablePullLoad && !mPullLoading) {
					startLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after any header the caller added, so it stays last.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears any pending load and resets the hint, so footer taps and pulls work
			// again.
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * With true, a drag that starts horizontally is left to the row under the finger (swipe rows,
	 * horizontal lists inside rows); the list only scrolls on vertical drags.
	 */
	public void setHorizontalMoveAble(boolean moveAble) {
		mHorizontalMoveAble = moveAble;
	}

	/** Shows the header in its refreshing state and calls onRefresh. */
	public void startRefresh() {
		// Runs even when a refresh is already going, calling onRefresh again.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		// With pull refresh disabled, the state is set and the listener called, but the header
		// keeps its current height.
		if (mEnablePullRefresh) {
			setHeaderVisibleHeight(mHeaderContentHeight);
		}
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		// Only a refresh in progress stamps the time and collapses the header; otherwise the call
		// has no effect.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/** Ends both a refresh and a load-more. */
	public void stopLoad() {
		stopRefresh();
		stopLoadMore();
	}

	private void startLoadMore() {
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			// The arrow points down while pulling and up once a release would refresh.
			mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
			mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		if (state == STATE_LOADING) {
			mFooterHint.setVisibility(View.INVISIBLE);
			mFooterProgress.setVisibility(View.VISIBLE);
		} else {
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Negative heights clamp to 0, so pulling back up can only collapse the header fully.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Ready once taller than the content: with content 60 px, a visible height of 61 shows
			// the release hint and 60 does not.
			setHeaderState(getHeaderVisibleHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
		}
		// Pins the list to the top so the growing header pushes the rows down instead of scrolling
		// out of view.
		setSelection(0);
	}

	/** Scrolls the header back: fully open while refreshing, closed otherwise. */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// While refreshing, a header at or below the content height stays put; a taller one
		// scrolls back to exactly that height.
		if (height == 0 || (mPullRefreshing && height <= mHeaderContentHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
		mScrollBackHeader = true;
		// Runs from the current height by finalHeight - height: from 150 to 60 is a delta of -90
		// over 300 ms.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		int margin = getFooterBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// Same threshold rule as the header: a margin of 51 shows the ready hint and 50 does
			// not.
			setFooterState(margin > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(margin);
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		if (margin > 0) {
			// Both scroll-backs share one Scroller, so starting this one replaces a header scroll
			// still running, and the flag switches which view computeScroll moves.
			mScrollBackHeader = false;
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame copies the Scroller's current y into the header height or footer margin, and
		// postInvalidate asks for the next frame until the scroll ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBackHeader) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mHorizontalMoveAble) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mHorizontalMove = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once judged horizontal, the list keeps returning false for the rest of the
				// gesture, leaving the events to the child.
				if (mHorizontalMove) {
					return false;
				}
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// Horizontal only when past the slop and wider than tall: with a slop of 16, dx =
				// 20 and dy = 5 hand the gesture to the child, while dx = 20 and dy = 25 do not.
				if (dx > mTouchSlop && dx > dy) {
					mHorizontalMove = true;
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mHorizontalMove = false;
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw y change since the last event, positive when the finger moves down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move when the list is at its top and the header is already open
			// or being pulled down; only otherwise can the footer take it. Dividing by 1.8 turns
			// 90 px of finger travel into 50 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// Negated so that pulling up, a negative deltaY, grows the footer margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Judged on the final header height, then always scrolled back: to the content height
			// when a refresh started or was running, to 0 otherwise.
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderContentHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				if (mEnablePullLoad && !mPullLoading && getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// super still gets every event, so the list scrolls and handles clicks as usual alongside
		// the pull handling.
		return super.onTouchEvent(ev);
	}
}
