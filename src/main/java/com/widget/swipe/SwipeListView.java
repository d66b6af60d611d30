package com.widget.swipe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 横向滑动时不拦截触摸事件，交给子视图处理
 * 
 */
public class SwipeListView extends ListView {
	boolean mIsHorizontalMove = false;
	int mX, mY;

	public SwipeListView(Context context) {
		super(context);
		setSelector(new ColorDrawable(0x00000000));
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setSelector(new ColorDrawable(0x00000000));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX = (int) ev.getX();
			mY = (int) ev.getY();
			mIsHorizontalMove = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a horizontal move is seen, later moves of the gesture are not intercepted. Each
			// ACTION_DOWN clears the flag, since a child may keep ACTION_UP from reaching here.
			if (!mIsHorizontalMove) {
				int ty = (int) ev.getY();
				int tx = (int) ev.getX();
				// A move counts as horizontal only when the x change exceeds the y change; equal
				// changes count as vertical.
				if (Math.abs(ty - mY) < Math.abs(tx - mX)) {// 判断是否为横向移动
					mIsHorizontalMove = true;
					mX = tx;
					mY = ty;
					return false;
				} else {
					mX = tx;
					mY = ty;
				}
			} else {
				return false;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsHorizontalMove = false;
			break;
		}
		return super.onInterceptTouchEvent(ev);

	}

}
