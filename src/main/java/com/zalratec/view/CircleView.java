/*
 * Draws a filled circle in the colour from the XML background attribute. Its size comes from the
 * layout attributes read in the constructor, not from the measured size, and draw paints the
 * circle only when width, height and colour are all non-zero.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.utils.Utils;

public class CircleView extends View {
	private int mWidth;
	private int mHeight;
	private int mBackgroundColor;
	private String temp = null;
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("layout_height".equals(attrs.getAttributeName(i))) {
				temp = attrs.getAttributeValue(i);
				// Only values containing .0dip are parsed. "24.0dip" gives 24 before conversion,
				// and an unparsable number falls back to 20. Any other form leaves the size at 0,
				// so no circle is drawn.
				if (temp.contains(".0dip")) {
					try {
						mHeight = Integer.parseInt(temp.split(".0dip")[0]);
					} catch (Exception e) {
						mHeight = 20;
					}
					mHeight = Utils.dipToPixels(context, mHeight);
				}
			} else if ("layout_width".equals(attrs.getAttributeName(i))) {
				temp = attrs.getAttributeValue(i);
				if (temp.contains(".0dip")) {
					try {
						mWidth = Integer.parseInt(temp.split(".0dip")[0]);
					} catch (Exception e) {
						mWidth = 20;
					}
					mWidth = Utils.dipToPixels(context, mWidth);
				}
			} else if ("background".equals(attrs.getAttributeName(i))) {
				temp = attrs.getAttributeValue(i);
				if (temp != null) {
					try {
						// A value that is not a colour string, such as a resource reference, falls
						// back to white.
						mBackgroundColor = Color.parseColor(temp);
					} catch (Exception e) {
						mBackgroundColor = Color.WHITE;
					}
				}
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mWidth == 0 || mHeight == 0 || mBackgroundColor == 0) {
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mBackgroundColor);
			canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2, mPaint);
		}

	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}
	
	/**
	 * Changes the circle's colour rather than the view background. Passing 0 (Color.TRANSPARENT)
	 * stops the circle from being drawn.
	 */
	public void setBackground(int color){
		this.mBackgroundColor=color;
		postInvalidate();
	}
}
