/*
 * Lays out a bottom view (first child) and a surface (last child) from one open/closed flag, and
 * lets a ViewDragHelper drag them between those two layouts. childRect is the single source of
 * positions: layoutChildren, moveTo, the clamp callbacks and the release settling all ask it where
 * a child sits when closed or open. mDragDistance, recomputed on each layout from the bottom
 * view's measured size less the swipe offset, sets how far apart those positions are. Touches go
 * to the drag helper, and a gesture that never passes the touch slop becomes a tap. With fewer
 * than two children it lays out as a plain FrameLayout.
 */
package com.widget.swipe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.daltezo.R;

/**
 * Row that swipes open. It holds two children: the first (bottom view, e.g. a delete button)
 * lies hidden at the drag edge, the last (surface) covers the row. Dragging the surface away
 * from the edge shows the bottom view; released past half way (or flung) it stays open, else it
 * closes. A tap closes an open row, or else acts as a click on the row.
 */
public class ZSwipeItem extends FrameLayout {

	private DragEdge mDragEdge = DragEdge.Right;
	private ShowMode mShowMode = ShowMode.PullOut;
	private float mHorizontalSwipeOffset;
	private float mVerticalSwipeOffset;

	private final ViewDragHelper mDragHelper;
	private final int mTouchSlop;
	/** How far the surface travels between closed and open. */
	private int mDragDistance;
	/** Open or closed, the state the row is in or settling to. */
	private boolean mOpen;

	private float mDownX, mDownY;
	private boolean mMoved;

	public ZSwipeItem(Context context) {
		this(context, null);
	}

	public ZSwipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZSwipeItem);
		// Attribute values are used as enum ordinals, so their order must match DragEdge (Left,
		// Right, Top, Bottom) and ShowMode (LayDown, PullOut).
		mDragEdge = DragEdge.values()[a.getInt(R.styleable.ZSwipeItem_drag_edge, DragEdge.Right.ordinal())];
		mShowMode = ShowMode.values()[a.getInt(R.styleable.ZSwipeItem_show_mode, ShowMode.PullOut.ordinal())];
		// An offset shortens the drag: a 120 px wide bottom view with a 20 px horizontal offset
		// opens only 100 px.
		mHorizontalSwipeOffset = a.getDimension(R.styleable.ZSwipeItem_horizontalSwipeOffset, 0);
		mVerticalSwipeOffset = a.getDimension(R.styleable.ZSwipeItem_verticalSwipeOffset, 0);
		a.recycle();
		// mCallback is a field initialiser, and these run before the constructor body, so it
		// already exists here.
		mDragHelper = ViewDragHelper.create(this, mCallback);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragEdge(DragEdge dragEdge) {
		mDragEdge = dragEdge;
		requestLayout();
	}

	public void setShowMode(ShowMode showMode) {
		mShowMode = showMode;
		requestLayout();
	}

	public boolean isOpen() {
		return mOpen;
	}

	/** Opens the row (sliding, when on screen). */
	public void open() {
		moveTo(true);
	}

	/** Closes the row (sliding, when on screen). */
	public void close() {
		moveTo(false);
	}

	private void moveTo(boolean open) {
		// Set before the child check, so isOpen and the next layout reflect the request even with
		// fewer than two children.
		mOpen = open;
		if (getChildCount() < 2) {
			return;
		}
		// Detached or hidden, the children are simply placed at their end positions. On screen
		// only the surface is slid, with computeScroll driving the frames; in PullOut mode
		// onViewPositionChanged moves the bottom view along with it.
		if (getWindowToken() != null && isShown()) {
			Rect target = childRect(getSurfaceView(), open);
			if (mDragHelper.smoothSlideViewTo(getSurfaceView(), target.left, target.top)) {
				postInvalidateOnAnimation();
			}
		} else {
			layoutChildren();
		}
	}

	private View getBottomView() {
		return getChildAt(0);
	}

	private View getSurfaceView() {
		return getChildAt(getChildCount() - 1);
	}

	private boolean isHorizontal() {
		return mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right;
	}

	/** Where child (surface or bottom view) lies when the row is open or closed. */
	private Rect childRect(View child, boolean open) {
		View surface = getSurfaceView();
		int l = getPaddingLeft();
		int t = getPaddingTop();
		// Opening moves the surface away from the edge's side: with edge Right and a distance of
		// 100, an open surface starts at paddingLeft - 100.
		if (open) {
			switch (mDragEdge) {
			case Left:
				l += mDragDistance;
				break;
			case Right:
				l -= mDragDistance;
				break;
			case Top:
				t += mDragDistance;
				break;
			default:
				t -= mDragDistance;
				break;
			}
		}
		Rect s = new Rect(l, t, l + surface.getMeasuredWidth(), t + surface.getMeasuredHeight());
		if (child == surface) {
			return s;
		}
		int bw = child.getMeasuredWidth();
		int bh = child.getMeasuredHeight();
		int bl, bt;
		// With edge Right the bottom view starts at the surface's right side, so it lies beyond
		// the row when closed and comes in by mDragDistance when open.
		if (mShowMode == ShowMode.PullOut) {
			// Fixed to the surface's edge, moving with it.
			switch (mDragEdge) {
			case Left:
				bl = s.left - bw;
				bt = s.top;
				break;
			case Right:
				bl = s.right;
				bt = s.top;
				break;
			case Top:
				bl = s.left;
				bt = s.top - bh;
				break;
			default:
				bl = s.left;
				bt = s.bottom;
				break;
			}
		} else {
			// Fixed at the row's edge, under the surface.
			bl = mDragEdge == DragEdge.Right ? getMeasuredWidth() - getPaddingRight() - bw : getPaddingLeft();
			// LayDown ignores open. Only Right and Bottom align to the far edge; on every other
			// case and axis the bottom view sits at the padding start.
			bt = mDragEdge == DragEdge.Bottom ? getMeasuredHeight() - getPaddingBottom() - bh : getPaddingTop();
		}
		return new Rect(bl, bt, bl + bw, bt + bh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() < 2) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		layoutChildren();
	}

	private void layoutChildren() {
		View bottomView = getBottomView();
		// Computed before childRect is called below, which reads it; a change in the bottom view's
		// size or in the edge therefore takes effect on the next layout.
		mDragDistance = isHorizontal() ? bottomView.getMeasuredWidth() - (int) mHorizontalSwipeOffset
				: bottomView.getMeasuredHeight() - (int) mVerticalSwipeOffset;
		// Both children are placed for the current mOpen; the surface, as the last child, draws
		// over the bottom view.
		for (int i = 0; i < 2; i++) {
			View child = i == 0 ? bottomView : getSurfaceView();
			Rect r = childRect(child, mOpen);
			child.layout(r.left, r.top, r.right, r.bottom);
		}
	}

	private final ViewDragHelper.Callback mCallback = new ViewDragHelper.Callback() {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// The bottom view can be grabbed only in PullOut, where it moves with the surface; in
			// LayDown it stays fixed under it.
			return getChildCount() >= 2
					&& (child == getSurfaceView() || (child == getBottomView() && mShowMode == ShowMode.PullOut));
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A non-zero range only on the swipe axis, so the helper treats movement along that
			// axis as a drag.
			return isHorizontal() ? mDragDistance : 0;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return isHorizontal() ? 0 : mDragDistance;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if (!isHorizontal()) {
				return child.getLeft();
			}
			int a = childRect(child, false).left;
			int b = childRect(child, true).left;
			// Clamps between the closed and open positions, whichever is larger: with closed 0 and
			// open -100, left = -130 gives -100 and left = 20 gives 0.
			return Math.max(Math.min(a, b), Math.min(Math.max(a, b), left));
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			if (isHorizontal()) {
				return child.getTop();
			}
			int a = childRect(child, false).top;
			int b = childRect(child, true).top;
			return Math.max(Math.min(a, b), Math.min(Math.max(a, b), top));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			if (mShowMode == ShowMode.PullOut) {
				View other = changedView == getSurfaceView() ? getBottomView() : getSurfaceView();
				// Shifting the other child by the same dx and dy keeps the two joined, whichever
				// one is being dragged.
				other.offsetLeftAndRight(dx);
				other.offsetTopAndBottom(dy);
			}
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			View surface = getSurfaceView();
			// +1 when the opening direction is towards larger x (or y).
			int openSign = mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Top ? 1 : -1;
			// After multiplying by openSign, a positive velocity always points toward opening.
			float velocity = (isHorizontal() ? xvel : yvel) * openSign;
			// Offset of the surface from its closed place, the padding start.
			int moved = isHorizontal() ? surface.getLeft() - getPaddingLeft() : surface.getTop() - getPaddingTop();
			boolean open;
			// A fling faster than the helper's minimum velocity decides. Otherwise the row opens
			// only past half way: with a distance of 100, 51 px moved opens and 50 px closes.
			if (velocity > mDragHelper.getMinVelocity()) {
				open = true;
			} else if (velocity < -mDragHelper.getMinVelocity()) {
				open = false;
			} else {
				open = Math.abs(moved) * 2 > mDragDistance;
			}
			// Set at release, before the settle ends, so isOpen already reports the outcome.
			mOpen = open;
			Rect target = childRect(releasedChild, open);
			// Moves the child that was grabbed; in PullOut mode the other child follows through
			// onViewPositionChanged.
			mDragHelper.settleCapturedViewAt(target.left, target.top);
			invalidate();
		}
	};

	@Override
	public void computeScroll() {
		// Steps the settle one frame and asks for another until the helper reports it finished.
		if (mDragHelper.continueSettling(true)) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down is recorded here as well as in onTouchEvent, because when a child takes the
		// down this view sees it only through interception.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !isDragDirection(ev)) {
			// A drag across the swipe direction is left to the list.
			return false;
		}
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	private boolean isDragDirection(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Ties count as across the swipe: with a horizontal edge, a 10 px by 10 px move is not in
		// the drag direction.
		return isHorizontal() ? dx > dy : dy > dx;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the helper first so it can capture and drag; the rest of this method
		// only tracks taps.
		mDragHelper.processTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the slop on either axis the gesture is no longer a tap; the parent is told to
			// stop intercepting only for movement along the swipe axis.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mMoved = true;
				if (isDragDirection(ev) && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				onTap();
			}
			break;
		}
		// Consuming every event keeps MOVE and UP coming, which both the helper and the tap
		// detection need.
		return true;
	}

	/** Closes an open row; otherwise clicks the row (its own listener, or the list's item click). */
	private void onTap() {
		// A tap on an open row only closes it and clicks nothing.
		if (mOpen) {
			close();
			return;
		}
		View row = this;
		// Climbs to the view directly under the nearest AdapterView (the list row), or to the
		// topmost View parent when there is none.
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		ViewParent list = row.getParent();
		// The row's own click listener wins over this view's, and both win over the list's item
		// click.
		if (row != this && row.hasOnClickListeners()) {
			row.performClick();
		} else if (hasOnClickListeners()) {
			performClick();
		} else if (list instanceof AdapterView) {
			AdapterView<?> adapterView = (AdapterView<?>) list;
			int position = adapterView.getPositionForView(row);
			if (position != AdapterView.INVALID_POSITION) {
				adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
			}
		}
	}
}
