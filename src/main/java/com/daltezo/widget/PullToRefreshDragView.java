/*
 * Adds long-press dragging of single cells to a pull-to-refresh list whose rows each hold mRows
 * columns. On ACTION_DOWN, dispatchTouchEvent records the pressed cell, snapshots it and schedules
 * mLongClickRunnable. After dragResponseMS, drag() turns the snapshot into a translucent
 * window-level mirror. onTouchEvent then moves that mirror and runs mScrollRunnable to auto-scroll
 * near the top or bottom fifth. Lifting the finger calls onStopDrag, which reports the source and
 * target cells to OnLongClickListener. The touch coordinates, isDrag and mHandler are shared
 * across these steps, so the DOWN bookkeeping must come before the delayed drag.
 */
package com.daltezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.widget.PullToRefreshListView;

public class PullToRefreshDragView extends PullToRefreshListView {

	private Bitmap mDragBitmap;
	/**
	 * Touch coordinates of ACTION_DOWN in this view's space. drag() reads them long after the
	 * event.
	 */
	private int mDownX;
	private int mDownY;
	/**
	 * Screen offset of this view, raw minus local coordinates. It is added so that window-level
	 * mirror positions line up with local touch points.
	 */
	private int mOffset2Top;
	private int mOffset2Left;
	private int mStatusHeight;
	private int mDownScrollBorder;
	private int mUpScrollBorder;
	int fromPosition;

	/** 正在拖拽的position */
	private int mDragPosition;
	/** 刚开始拖拽的item对应的View */
	private View mStartDragItemView = null;
	/** 用于拖拽的镜像，这里直接用一个ImageView */
	private ImageView mDragImageView;
	/** 震动器 */
	private Vibrator mVibrator;
	private WindowManager mWindowManager;
	/** item镜像的布局参数 */
	private WindowManager.LayoutParams mWindowLayoutParams;
	private DragGridViewAdapter mDragAdapter;
	private View.OnDragListener mOnDragListener;
	/** 自动滚动的速度 */
	private static final int speed = 40;
	/** 长按触发拖拽的延迟时间 */
	private long dragResponseMS = 700L;
	/**
	 * 按下的item的高度
	 */
	private int mPoint2ItemTop;
	/**
	 * 按下的点到所在item的左边界的距离
	 */
	private int mPoint2ItemLeft;
	private OnLongClickListener mOnLongClickListener;
	

	public PullToRefreshDragView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mVibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		mWindowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
		// Only a DragGridViewAdapter enables the per-cell isDragAble check in drag(). While none
		// has been set, every cell can be dragged.
		if (adapter instanceof DragGridViewAdapter) {
			this.mDragAdapter = (DragGridViewAdapter) adapter;
		}
	}

	/**
	 * 是否处于拖拽状态
	 */
	boolean isDrag = false;

	/**
	 * 按下时记录位置并准备拖拽镜像，抬起时结束拖拽
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();

			// pointToPosition gives the list row; a press on INVALID_POSITION schedules nothing.
			mDragPosition = pointToPosition(mDownX, mDownY);
			if (mDragPosition == AdapterView.INVALID_POSITION) {
				return super.dispatchTouchEvent(ev);
			}
			// The long press fires 700ms later unless ACTION_UP or ACTION_CANCEL removes it first.
			mHandler.postDelayed(mLongClickRunnable, dragResponseMS);
			// Rows are cast to ViewGroups whose children are the columns. The visible child index
			// is the adapter position minus the first visible position.
			ViewGroup itemView = (ViewGroup) getChildAt(mDragPosition
					- getFirstVisiblePosition());
			mStartDragItemView = itemView.getChildAt(getIndexByX(mDownX));
			// The cell height is stored here, so the mirror's top is placed one cell height above
			// the finger.
			mPoint2ItemTop = mStartDragItemView.getHeight();
			mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();
			mOffset2Top = (int) (ev.getRawY() - mDownY);
			mOffset2Left = (int) (ev.getRawX() - mDownX);

			// Example: a height of 1000px puts the borders at 200 and 800.
			mDownScrollBorder = getHeight() / 5;
			mUpScrollBorder = getHeight() * 4 / 5;

			// The snapshot is taken at press time so drag() can show it without redrawing. A null
			// cache leaves mDragBitmap unchanged.
			mStartDragItemView.setDrawingCacheEnabled(true);
			if (mStartDragItemView.getDrawingCache() != null) {
				mDragBitmap = Bitmap.createBitmap(mStartDragItemView
						.getDrawingCache());
				mStartDragItemView.destroyDrawingCache();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) ev.getX();
			int moveY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting the finger, or a cancelled gesture, always drops the mirror and cancels a
			// pending long press and auto-scroll, so a short tap never starts a drag.
			removeDragImage();
			// 没有发生拖拽，则不进行移除操作
			if (isDrag) {
				onStopDrag();
			}

			isDrag = false;
			mHandler.removeCallbacks(mLongClickRunnable);
			mHandler.removeCallbacks(mScrollRunnable);

			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	int scrollState;
	boolean mIsScroll;
	int moveX;
	int moveY;
	boolean noMove = true;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = true;
		// While a mirror is shown, events are consumed here and not passed to the list. Finger
		// motion therefore moves the mirror instead of scrolling, and auto-scroll takes over
		// scrolling.
		if (isDrag && mDragImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:

				noMove = false;
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				onDragItem(moveX, moveY);

				break;
			case MotionEvent.ACTION_UP:
				onStopDrag();
				isDrag = false;
				noMove = true;
				break;
			}
		} else {
			flag = super.onTouchEvent(ev);
		}
		return flag;
	}

	private void onDragItem(int moveX, int moveY) {
		// This is the same formula as in createDragImage, so the mirror keeps its offset from the
		// finger.
		mWindowLayoutParams.x = moveX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = moveY - mPoint2ItemTop + mOffset2Top
				- mStatusHeight;

		mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams); // 更新镜像的位置
		// Removing before posting keeps at most one scroll step queued.
		mHandler.removeCallbacks(mScrollRunnable);
		mHandler.post(mScrollRunnable);
		if (null != mOnMoveListener) {
			mOnMoveListener.onMove(moveX, moveY);
		}
	}

	/**
	 * 获得当前手指在当前行的第几个
	 */
	private int getIndexByX(int x) {
		int index = 0;
		// Example: width 900 and 3 columns give colWidth 300. For x = 650 the first match is 650 <
		// 900 at i = 3, giving index 2.
		int colWidth = getWidth() / mRows;
		for (int i = 1; i < mRows + 1; i++) {
			if (x < i * colWidth) {
				index = i - 1;
				break;
			}
		}
		return index;
	}

	/**
	 * 根据手指位置，获取当前position
	 */
	private int getPositionByXY(int x, int y) {
		int position = 0;
		// The list position is decremented to a row number. Position 1 maps straight to the
		// column; otherwise row × mRows is added. Example: position 3 with 3 columns gives (3 - 1)
		// × 3 + column = 6 + column.
		int row = pointToPosition(x, y);
		if (--row == 0) {
			return getIndexByX(x);
		} else {
			row *= mRows;
		}
		position = row + getIndexByX(x);
		return position;
	}

	/**
	 * 当moveY的值大于向上滚动的边界值，触发移动<br>
	 * 当moveY的值小于向下滚动的边界值，触发移动，需要注意的是，<br>
	 * 这时候有可能已经到了最后一个，<br>
	 * 这时候要判断，如果不是最后一个的时候
	 */
	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			int scrollY;
			// 如果已经到最顶部或底部了，就不滚动了，并且移除回调
			if (getFirstVisiblePosition() == 0
					|| getLastVisiblePosition() == getCount() - 1) {
				mHandler.removeCallbacks(mScrollRunnable);
				mIsScroll = false;
			}
			// Example with borders 200 and 800: moveY 850 scrolls forward 40px every 25ms, moveY
			// 150 scrolls back 40px, and anything in between stops the loop.
			if (moveY > mUpScrollBorder) {
				scrollY = speed;
				mHandler.postDelayed(mScrollRunnable, 25);
				mIsScroll = true;
			} else if (moveY < mDownScrollBorder) {
				scrollY = -speed;
				mHandler.postDelayed(mScrollRunnable, 25);
				mIsScroll = true;
			} else {
				scrollY = 0;
				mHandler.removeCallbacks(mScrollRunnable);
				mIsScroll = false;
			}

			smoothScrollBy(scrollY, 10);
		}
	};
	/**
	 * 用于拖拽的handler，给handler设置Runnable对象延迟拖拽
	 */
	private Handler mHandler = new Handler();

	private Runnable mLongClickRunnable = new Runnable() {
		@Override
		public void run() {
			drag();
		}
	};

	/**
	 * Columns per list row, default 3. getIndexByX divides the width by it, so it must be at least
	 * 1.
	 */
	int mRows = 3;

	public void drag() {
		// 下拉刷新状态(1)或列表正被手指滚动时不触发拖动
		if (getPullSTate() == 1 || getscrollState() == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			return;
		}
		if (mDragBitmap != null) {
			
			int dragPosition = pointToPosition(mDownX, mDownY);
			// 不可拖拽的位置不触发拖动
			if (mDragAdapter != null
					&& !mDragAdapter
							.isDragAble(getPositionByXY(mDownX, mDownY))) {
				return;
			}
			isDrag = true;
			mVibrator.vibrate(50);
			// The start callback passes the list row from pointToPosition and a target of -1.
			// onStopDrag later passes cell indexes instead.
			if (mOnLongClickListener != null) {
				mOnLongClickListener.onClick(dragPosition, -1, true, false,
						false);
			}
			createDragImage(mDragBitmap, mDownX, mDownY);

			fromPosition = getPositionByXY(mDownX, mDownY);
		}

	}

	/**
	 * 停止拖拽，移除镜像并回调拖拽结果
	 */
	private void onStopDrag() {
		View view = getChildAt(0);
		// itemHeight is measured once, from the first visible child, and is only logged.
		if (itemHeight == 0) {
			itemHeight = view.getHeight();
		}
		removeDragImage();

		// The target is the cell under the last move point. A drag that never moved reports its
		// source cell as the target.
		int moveP = getPositionByXY(moveX, moveY);
		if (noMove) {
			moveP = fromPosition;
		}
		if (mOnLongClickListener != null) {

			int[] xy = new int[2];
			getLocationInWindow(xy);
			getLocationOnScreen(xy);
			// bottomY converts the last move Y to screen space, and top holds the list's bottom
			// edge on screen.
			int bottomY = moveY + xy[1];
			int left = xy[0] + getWidth();
			int top = xy[1] + getHeight();

			Log.e("", top + "===" + bottomY + ",,," + moveY + ",=,"
					+ itemHeight);
			// A finger above the list (negative moveY) sets the last flag. Otherwise the fourth
			// flag is set only when the finger ended below the list. Example: a list at screen y
			// 200 and 1000px tall gives top 1200, and moveY 1050 gives bottomY 1250, so the fourth
			// flag is true.
			if (moveY < 0 && moveY < top) {
				mOnLongClickListener.onClick(fromPosition, moveP, false, false,
						true);
			} else if (mIsScroll && moveP != -1) {
				if (mIsScroll && isDrag && bottomY > top) {
					mOnLongClickListener.onClick(fromPosition, moveP, false,
							true, false);
				} else {
					mOnLongClickListener.onClick(fromPosition, moveP, false,
							false, false);
				}

			} else {
				if (bottomY > top) {
					mOnLongClickListener.onClick(fromPosition, moveP, false,
							true, false);
				} else {
					mOnLongClickListener.onClick(fromPosition, moveP, false,
							false, false);
				}

			}
		}
		moveY = 0;
		moveX = 0;
		noMove = true;
	}
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		
	}

	public int getscrollState(){
		return scrollState;
	}
	
	int itemHeight;
	public int getPullSTate(){
		return state;
	}
	/**
	 * 准备拖动，初始化拖动项的图像
	 * 
	 * @param bm
	 * @param downX
	 * @param downY
	 */
	@SuppressLint("NewApi")
	private void createDragImage(Bitmap bm, int downX, int downY) {
		int scal_w = 30;
		int scal_h = 30;
		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT; // 图片之外的其他地方透明
		mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowLayoutParams.x = downX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = downY - mPoint2ItemTop + mOffset2Top
				- mStatusHeight;

		mWindowLayoutParams.alpha = 0.55f; // 透明度
		// The mirror window is 30px wider and 30px taller than the snapshot.
		mWindowLayoutParams.width = bm.getWidth() + scal_w;
		mWindowLayoutParams.height = bm.getHeight() + scal_h;

		// NOT_TOUCHABLE lets touches pass through the mirror to this list, which keeps receiving
		// the move events that reposition it.
		mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		mDragImageView = new ImageView(getContext());
		mDragImageView.setImageBitmap(bm);
		mWindowManager.addView(mDragImageView, mWindowLayoutParams);
	}

	/**
	 * 指定移除拖放过程中的镜像
	 */
	public void removeDragImage() {
		// Nulling the reference makes repeat calls no-ops; both the ACTION_UP path and onStopDrag
		// call this.
		if (mDragImageView != null) {
			if (mDragImageView != null) {
				mWindowManager.removeView(mDragImageView);
			}
			mDragImageView = null;
		}
	}

	public interface OnLongClickListener {
		public void onClick(int fromPosition, int toPosition, boolean isHeader,
				boolean isOut, boolean isDragAll);
	}

	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		this.mOnLongClickListener = onLongClickListener;
	}

	private OnMoveListener mOnMoveListener;

	public interface OnMoveListener {
		public void onMove(int x, int y);
	}

	public void setOnMoveListener(OnMoveListener onListener) {
		this.mOnMoveListener = onListener;
	}

	public void setRow(int row) {
		this.mRows = row;
	}
}
