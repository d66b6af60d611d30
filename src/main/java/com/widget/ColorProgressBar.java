package com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal bar filled from the left by progress (0-100), e.g. a page's load progress.
 */
public class ColorProgressBar extends View {

	private int mProgress;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorProgressBar(Context context) {
		super(context);
		mPaint.setColor(0xFF367362);
	}

	public ColorProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF367362);
	}

	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
	}
}
