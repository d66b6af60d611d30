package com.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.daltezo.R;

/**
 * Tab icon that blends from its own colours to a single colour: setIconAlpha(1) draws it all in
 * the icon colour (selected tab), 0 draws the plain icon.
 */
public class ChangeColorIconWithTextView extends View {

	private int mColor = 0xFF367362;
	private Drawable mDrawable;
	private float mAlpha;

	public ChangeColorIconWithTextView(Context context) {
		this(context, null);
	}

	public ChangeColorIconWithTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconView);
		mColor = a.getColor(R.styleable.ChangeColorIconView_color, mColor);
		Drawable icon = a.getDrawable(R.styleable.ChangeColorIconView_icon);
		a.recycle();
		setDrawable(icon);
	}

	public void setIconColor(int color) {
		mColor = color;
		invalidate();
	}

	/** 0 (plain icon) to 1 (all in the icon colour). */
	public void setIconAlpha(float alpha) {
		mAlpha = alpha;
		invalidate();
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable == null ? null : drawable.mutate();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawable == null) {
			return;
		}
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int size = Math.min(w, h);
		int left = getPaddingLeft() + (w - size) / 2;
		int top = getPaddingTop() + (h - size) / 2;
		mDrawable.setBounds(left, top, left + size, top + size);

		int tinted = (int) Math.ceil(255 * mAlpha);
		mDrawable.clearColorFilter();
		mDrawable.setAlpha(255 - tinted);
		mDrawable.draw(canvas);
		mDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
		mDrawable.setAlpha(tinted);
		mDrawable.draw(canvas);
		mDrawable.clearColorFilter();
		mDrawable.setAlpha(255);
	}
}
