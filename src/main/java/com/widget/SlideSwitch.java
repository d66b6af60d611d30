/*
 * Draws the track and knob from one position value: the drag fraction mDragPos while a drag is in
 * progress, otherwise 1 or 0 from mIsOpen. A gesture counts as a drag only once the finger passes
 * the touch slop. On release, a drag picks the side the finger ended on and a plain tap flips the
 * state, both through setState, which repaints and notifies the listener only when the state
 * really changes. Cancel drops the drag position and keeps the state.
 */
package com.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.daltezo.R;

/**
 * On/off switch: a track (theme colour when on, grey when off) with a knob. A tap toggles it; a
 * drag moves the knob and the side it is released on decides. Each change of state calls
 * SlideListener.open() or close().
 */
public class SlideSwitch extends View {

	public interface SlideListener {
		void open();

		void close();
	}

	/** Value of attr shape "round" (the other, "rect" = 1, draws square corners). */
	private static final int SHAPE_ROUND = 2;

	/**
	 * Opaque light grey, used for the track whenever the knob sits in the off half.
	 */
	private static final int OFF_COLOR = 0xFFCCCCCC;

	private int mThemeColor;
	private boolean mIsOpen;
	private int mShape;
	private SlideListener mListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mTouchSlop;
	private float mDownX;
	/** Knob position while dragging, 0 (off side) to 1 (on side); -1 when not dragging. */
	private float mDragPos = -1;
	private boolean mDragged;

	public SlideSwitch(Context context) {
		this(context, null);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slideswitch);
		mThemeColor = a.getColor(R.styleable.slideswitch_themeColor, 0xFF367362);
		mIsOpen = a.getBoolean(R.styleable.slideswitch_isOpen, false);
		// Any value other than SHAPE_ROUND gives square corners to both track and knob.
		mShape = a.getInt(R.styleable.slideswitch_shape, SHAPE_ROUND);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setThemeColor(int color) {
		mThemeColor = color;
		invalidate();
	}

	public void setSlideListener(SlideListener listener) {
		mListener = listener;
	}

	public void setState(boolean isOpen) {
		// setState(true) on a switch that is already open repaints but calls neither open() nor
		// close().
		boolean changed = isOpen != mIsOpen;
		mIsOpen = isOpen;
		invalidate();
		if (changed && mListener != null) {
			if (isOpen) {
				mListener.open();
			} else {
				mListener.close();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the 50 x 28 dp default unless the parent's spec caps or fixes it; at
		// density 2 that is 100 x 56 px.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float pos = mDragPos >= 0 ? mDragPos : (mIsOpen ? 1 : 0);
		float trackRadius = mShape == SHAPE_ROUND ? h / 2f : 0;

		// The colour flips at the midpoint, so during a drag it shows what a release at that point
		// would choose.
		mPaint.setColor(pos > 0.5f ? mThemeColor : OFF_COLOR);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, trackRadius, trackRadius, mPaint);

		// The knob is a square inset by a tenth of the height: with w = 100 and h = 56, gap = 5.6
		// and knob = 44.8, so left runs from 5.6 at pos 0 to 49.6 at pos 1.
		float gap = h / 10f;
		float knob = h - 2 * gap;
		float left = gap + pos * (w - 2 * gap - knob);
		mPaint.setColor(Color.WHITE);
		mRect.set(left, gap, left + knob, gap + knob);
		float knobRadius = mShape == SHAPE_ROUND ? knob / 2f : 0;
		canvas.drawRoundRect(mRect, knobRadius, knobRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDragged = false;
			if (getParent() != null) {
				// Keeps a surrounding list from taking the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Once past the slop the gesture stays a drag until the next ACTION_DOWN, even if the
			// finger comes back.
			if (!mDragged && Math.abs(event.getX() - mDownX) > mTouchSlop) {
				mDragged = true;
			}
			if (mDragged && getWidth() > 0) {
				// The knob follows the finger as a fraction of the width, clamped to 0..1: at x =
				// 80 on a 100 px view it is 0.8 of the way to the on side.
				mDragPos = Math.max(0, Math.min(1, event.getX() / getWidth()));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// mDragPos is cleared before setState, so the invalidate inside it draws the knob at
			// the chosen end.
			boolean open = mDragged ? mDragPos > 0.5f : !mIsOpen;
			mDragPos = -1;
			setState(open);
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragPos = -1;
			invalidate();
			break;
		}
		// Returning true for every action keeps the following MOVE and UP events coming to this
		// view.
		return true;
	}
}
