package com.widget;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays its adapter's items out side by side and scrolls them horizontally (drag and fling).
 * Only the items in sight are kept as children; items scrolled out are reused. A tap on an item
 * goes to OnItemClickListener with the item's adapter position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged;

	/** Scroll position: how far the start of the first item lies left of the content's left edge. */
	private int mScrollX;
	/** Largest scroll position, known once the last item has been laid out. */
	private int mMaxScroll = Integer.MAX_VALUE;
	/** Adapter position of child 0, and its left edge in scroll coordinates. */
	private int mFirstPosition;
	private int mFirstLeft;

	private final SparseArray<ArrayList<View>> mRecycled = new SparseArray<ArrayList<View>>();
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mFirstPosition = 0;
			mFirstLeft = 0;
			mScrollX = 0;
			requestLayout();
		}
	};

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mRecycled.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = 0;
		mScrollX = 0;
		mMaxScroll = Integer.MAX_VALUE;
		mScroller.forceFinished(true);
		requestLayout();
	}

	/** No item is ever selected. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Selection is not kept; the call does nothing. */
	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			// Wrapped height: as tall as the first item.
			View child = obtainView(0);
			measureChild(child, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			recycle(0, child);
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (mDataChanged || count == 0) {
			// Rebuild every child from the same first position, since items may have changed.
			removeAllViewsInLayout();
			mMaxScroll = Integer.MAX_VALUE;
			mDataChanged = false;
			if (mFirstPosition >= count) {
				mFirstPosition = 0;
				mFirstLeft = 0;
				mScrollX = 0;
			}
		}
		if (count == 0) {
			return;
		}
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - getPaddingTop() - getPaddingBottom(),
				MeasureSpec.EXACTLY);
		int visible = right - left - getPaddingLeft() - getPaddingRight();

		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}
		clampScroll();

		// Drop the items that have left the view on either side (the last item stays, so the end
		// can be found again).
		while (getChildCount() > 0 && mFirstPosition + 1 < count) {
			View first = getChildAt(0);
			if (mFirstLeft + first.getMeasuredWidth() > mScrollX) {
				break;
			}
			mFirstLeft += first.getMeasuredWidth();
			recycle(mFirstPosition, first);
			removeViewInLayout(first);
			mFirstPosition++;
		}
		while (getChildCount() > 0) {
			int lastIndex = getChildCount() - 1;
			View last = getChildAt(lastIndex);
			if (childrenRight() - last.getMeasuredWidth() < mScrollX + visible) {
				break;
			}
			recycle(mFirstPosition + lastIndex, last);
			removeViewInLayout(last);
		}

		// Fill to the right, then to the left.
		int nextPosition = mFirstPosition + getChildCount();
		int nextLeft = childrenRight();
		while (nextLeft < mScrollX + visible && nextPosition < count) {
			View child = addChild(nextPosition, -1, heightSpec);
			nextLeft += child.getMeasuredWidth();
			nextPosition++;
		}
		if (nextPosition >= count) {
			mMaxScroll = Math.max(0, nextLeft - visible);
			clampScroll();
		}
		while (mFirstLeft > mScrollX && mFirstPosition > 0) {
			View child = addChild(mFirstPosition - 1, 0, heightSpec);
			mFirstPosition--;
			mFirstLeft -= child.getMeasuredWidth();
		}
		if (mFirstPosition == 0 && mFirstLeft != 0) {
			// Widths may have changed since the first item was last placed: it starts at 0.
			mScrollX -= mFirstLeft;
			mFirstLeft = 0;
			clampScroll();
		}

		int x = getPaddingLeft() + mFirstLeft - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}

		if (!mScroller.isFinished()) {
			postOnAnimation(mScrollStep);
		}
	}

	private void clampScroll() {
		if (mScrollX > mMaxScroll) {
			mScrollX = mMaxScroll;
			mScroller.forceFinished(true);
		}
		if (mScrollX < 0) {
			mScrollX = 0;
			mScroller.forceFinished(true);
		}
	}

	private int childrenRight() {
		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		return right;
	}

	private View addChild(int position, int index, int heightSpec) {
		View child = obtainView(position);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, lp, true);
		measureChild(child, heightSpec);
		return child;
	}

	private void measureChild(View child, int heightSpec) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
			child.setLayoutParams(lp);
		}
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(heightSpec, 0, lp.height));
	}

	private View obtainView(int position) {
		ArrayList<View> scrap = mRecycled.get(mAdapter.getItemViewType(position));
		View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		return mAdapter.getView(position, convertView, this);
	}

	private void recycle(int position, View child) {
		int type = mAdapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		ArrayList<View> scrap = mRecycled.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mRecycled.put(type, scrap);
		}
		scrap.add(child);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			mLastX = ev.getX();
			if (getParent() != null) {
				// The surrounding vertical list must not take this drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfHorizontal(ev);
			if (mDragging) {
				mScrollX += (int) (mLastX - ev.getX());
				mLastX -= (int) (mLastX - ev.getX());
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					int max = mMaxScroll == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : mMaxScroll;
					mScroller.fling(mScrollX, 0, -velocity, 0, 0, max, 0, 0);
					requestLayout();
				}
			} else {
				performClickAt(ev.getX(), ev.getY());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void performClickAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}
}
