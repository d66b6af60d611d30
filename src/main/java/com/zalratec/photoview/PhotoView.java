/*
 * Lays touch-driven transforms over a stock ImageView once enable() is called; until then every
 * override defers to ImageView. Drawing combines two matrices: a base one, rebuilt by resetMatrix
 * from the scale type, drawable and view size, and a user one that the scale, scroll and rotate
 * listeners post changes to. After each change, keepInView shifts the user matrix so the mapped
 * image stays centred or covers the view, and applyMatrix then sets base followed by user as the
 * image matrix. A new drawable, size or scale type clears the user's changes.
 */
package com.zalratec.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that, once enable() is called, zooms with two fingers (1x to 3x), turns with two
 * fingers, and pans a zoomed image with one. The scale type set on it places the unzoomed image;
 * a tap is a click.
 */
public class PhotoView extends ImageView {

	/**
	 * Upper bound on the user scale; onScale's lower bound of 1 keeps the image from shrinking
	 * below its placed size.
	 */
	private static final float MAX_SCALE = 3f;

	/**
	 * False until enable(); the matrices and detectors stay null until then, so each override
	 * checks it first.
	 */
	private boolean mEnabled;
	/** Scale type the caller asked for, applied through the base matrix once enabled. */
	private ScaleType mScaleType;
	/** Places the image as mScaleType would. */
	private Matrix mBaseMatrix;
	/** The user's zoom, turn and pan on top of it. */
	private Matrix mSuppMatrix;
	/**
	 * Reused by applyMatrix to hold base followed by user.
	 */
	private Matrix mDrawMatrix;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private RotateGestureDetector mRotateDetector;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Turns the gestures on. */
	public void enable() {
		// A second call returns here, so the scale type captured the first time is kept.
		if (mEnabled) {
			return;
		}
		// Read before the switch to MATRIX below, so the caller's type survives.
		mScaleType = super.getScaleType();
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDrawMatrix = new Matrix();
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: at 2.5x, a pinch factor of 1.5 would give 3.75, which is clamped to 3,
				// so f = 3 / 2.5 = 1.2.
				float scale = getUserScale();
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float f = target / scale;
				// The focus is in view coordinates; padding is subtracted because the image matrix
				// works inside the padded area.
				mSuppMatrix.postScale(f, f, detector.getFocusX() - getPaddingLeft(),
						detector.getFocusY() - getPaddingTop());
				keepInView();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector receive the rest of the gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Pans only with one finger; two-finger moves belong to the scale and rotate
				// detectors.
				if (e2.getPointerCount() == 1) {
					// Scroll distances are the finger's movement reversed, hence the minus signs.
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					keepInView();
					// Once the image is zoomed, the parent is asked not to take over the drag.
					if (getUserScale() > 1f && getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				return true;
			}
		});
		mRotateDetector = new RotateGestureDetector(new OnRotateListener() {
			@Override
			public void onRotate(float degrees, float focusX, float focusY) {
				mSuppMatrix.postRotate(degrees, focusX - getPaddingLeft(), focusY - getPaddingTop());
				keepInView();
			}
		});
		mEnabled = true;
		// From here on the view draws only through setImageMatrix, so the base matrix must
		// reproduce the scale type.
		super.setScaleType(ScaleType.MATRIX);
		resetMatrix();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (mEnabled) {
			mScaleType = scaleType;
			resetMatrix();
		} else {
			super.setScaleType(scaleType);
		}
	}

	@Override
	public ScaleType getScaleType() {
		return mEnabled ? mScaleType : super.getScaleType();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mEnabled) {
			resetMatrix();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mEnabled) {
			resetMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mEnabled) {
			resetMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnabled) {
			return super.onTouchEvent(event);
		}
		mRotateDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		// The gesture detector is skipped during a pinch so that its scroll does not pan at the
		// same time.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Every event is consumed while enabled; taps reach performClick through onSingleTapUp
		// instead.
		return true;
	}

	/** Drops the user's zoom and places the image by the scale type. */
	private void resetMatrix() {
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float vw = getWidth() - getPaddingLeft() - getPaddingRight();
		float vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no drawable, no intrinsic size or no laid-out size, the base stays the identity.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float s;
			switch (mScaleType) {
			case CENTER:
				s = 1f;
				break;
			case CENTER_CROP:
				// Example: a 200x100 image in a 100x100 view gets max(0.5, 1) = 1 and is cropped
				// at the sides.
				s = Math.max(vw / dw, vh / dh);
				break;
			case CENTER_INSIDE:
				s = Math.min(1f, Math.min(vw / dw, vh / dh));
				break;
			case FIT_XY:
				// FIT_XY scales each axis separately and is not centred; s = -1 skips the uniform
				// branch below.
				s = -1f;
				mBaseMatrix.setScale(vw / dw, vh / dh);
				break;
			default:
				// Every other type, FIT_START and FIT_END included, fits the whole image and
				// centres it.
				s = Math.min(vw / dw, vh / dh);
				break;
			}
			if (s > 0) {
				mBaseMatrix.setScale(s, s);
				mBaseMatrix.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
			}
		}
		applyMatrix();
	}

	/** Current zoom of the user's matrix (1 = unzoomed), whatever its turn. */
	private float getUserScale() {
		float[] v = new float[9];
		mSuppMatrix.getValues(v);
		// The scale is the length of the first column, which a turn leaves unchanged: scale 2
		// turned 90 degrees gives 0 and 2, hypot 2.
		return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
	}

	/** Centres an image smaller than the view and keeps a larger one's edges off the view's inside. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d != null) {
			Matrix m = new Matrix(mBaseMatrix);
			m.postConcat(mSuppMatrix);
			// The drawable's bounds mapped through base and user give the on-screen rectangle; for
			// a turned image this is its bounding box.
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			m.mapRect(r);
			float vw = getWidth() - getPaddingLeft() - getPaddingRight();
			float vh = getHeight() - getPaddingTop() - getPaddingBottom();
			mSuppMatrix.postTranslate(shift(r.left, r.right, vw), shift(r.top, r.bottom, vh));
		}
		applyMatrix();
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size) {
			// Example: an image 60 wide starting at 10 in a 100-wide view moves by (100 - 60) / 2
			// - 10 = 10, so it starts at 20.
			return (size - (end - start)) / 2 - start;
		}
		// When the image is larger than the view, a gap at the start is closed first, otherwise a
		// gap at the end.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}
}
