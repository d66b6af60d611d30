package com.zalratec.photoview;

import android.view.MotionEvent;

/**
 * Two-finger turn detector: while two pointers are down, reports each change of the angle of
 * the line between them (degrees, positive clockwise) with its midpoint.
 */
class RotateGestureDetector {

	private final OnRotateListener mListener;
	private float mLastAngle;
	private boolean mRotating;

	RotateGestureDetector(OnRotateListener listener) {
		mListener = listener;
	}

	void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mLastAngle = angle(event);
				mRotating = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRotating && event.getPointerCount() >= 2) {
				float angle = angle(event);
				float delta = angle - mLastAngle;
				// Crossing the +-180 line is a small turn, not a full one.
				if (delta > 180) {
					delta -= 360;
				} else if (delta < -180) {
					delta += 360;
				}
				mLastAngle = angle;
				mListener.onRotate(delta, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRotating = false;
			break;
		}
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
