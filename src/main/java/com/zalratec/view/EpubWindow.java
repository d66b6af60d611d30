package com.zalratec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Speech-bubble box: a rounded box in the box colour with an arrow at the middle of its top
 * (arrow up) or bottom edge. Callers put their views in contentView, which fills the box.
 */
public class EpubWindow extends RelativeLayout {

	/** Holds the bubble's content; lies inside the box, clear of the arrow. */
	public RelativeLayout contentView;

	private int mBoxColor = Color.DKGRAY;
	private int mArrowHeight;
	private boolean mArrowUp;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public EpubWindow(Context context) {
		super(context);
		setWillNotDraw(false);
		contentView = new RelativeLayout(context);
		addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBoxColor(int color) {
		mBoxColor = color;
		invalidate();
	}

	public void setArrowHeight(int height) {
		mArrowHeight = height;
		placeContent();
	}

	/** true: arrow on the top edge, pointing up; false: on the bottom edge, pointing down. */
	public void setArrowDirection(boolean up) {
		mArrowUp = up;
		placeContent();
	}

	private void placeContent() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.topMargin = mArrowUp ? mArrowHeight : 0;
		lp.bottomMargin = mArrowUp ? 0 : mArrowHeight;
		contentView.setLayoutParams(lp);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float boxTop = mArrowUp ? mArrowHeight : 0;
		float boxBottom = mArrowUp ? h : h - mArrowHeight;
		float radius = Math.min(w, boxBottom - boxTop) / 8f;
		mPaint.setColor(mBoxColor);
		mRect.set(0, boxTop, w, boxBottom);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		float mid = w / 2f;
		mPath.reset();
		if (mArrowUp) {
			mPath.moveTo(mid - mArrowHeight, boxTop);
			mPath.lineTo(mid, 0);
			mPath.lineTo(mid + mArrowHeight, boxTop);
		} else {
			mPath.moveTo(mid - mArrowHeight, boxBottom);
			mPath.lineTo(mid, h);
			mPath.lineTo(mid + mArrowHeight, boxBottom);
		}
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}
}
