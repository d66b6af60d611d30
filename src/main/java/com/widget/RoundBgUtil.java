package com.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds rounded backgrounds in code: a colour when idle and a darker one while pressed.
 */
public class RoundBgUtil {

	/** Corner radius (dp) of the forms that take none. */
	private static final int DEFAULT_RADIUS_DP = 5;

	/** Rounded on every corner by radius (px). */
	public static StateListDrawable getBgRoundDrawable(Context context, int radius, int color) {
		return stateDrawable(round(color, radius), round(darker(color), radius));
	}

	public static StateListDrawable getBgStateDrawable(Context context, int color) {
		return getBgRoundDrawable(context, dp(context, DEFAULT_RADIUS_DP), color);
	}

	public static StateListDrawable getBgStateDrawable(Context context, int color, int radius) {
		return getBgRoundDrawable(context, radius, color);
	}

	/** Rounded on the two top corners (the title of a box). */
	public static StateListDrawable getBgTopStateDrawable(Context context, int color) {
		float r = dp(context, DEFAULT_RADIUS_DP);
		float[] radii = { r, r, r, r, 0, 0, 0, 0 };
		return stateDrawable(corners(color, radii), corners(darker(color), radii));
	}

	/** Rounded on the bottom-left corner (left button at the foot of a box). */
	public static StateListDrawable getLeftButtonDrawable(Context context, int normal, int pressed) {
		float r = dp(context, DEFAULT_RADIUS_DP);
		float[] radii = { 0, 0, 0, 0, 0, 0, r, r };
		return stateDrawable(corners(normal, radii), corners(pressed, radii));
	}

	/** Rounded on the bottom-right corner (right button at the foot of a box). */
	public static StateListDrawable getRightButtonDrawable(Context context, int normal, int pressed) {
		float r = dp(context, DEFAULT_RADIUS_DP);
		float[] radii = { 0, 0, 0, 0, r, r, 0, 0 };
		return stateDrawable(corners(normal, radii), corners(pressed, radii));
	}

	/** Filled, with an outline of strokeWidth (px) in the stroke colour. */
	public static Drawable getStrokeDrawable(Context context, int fill, int stroke, int strokeWidth) {
		GradientDrawable d = round(fill, dp(context, DEFAULT_RADIUS_DP));
		d.setStroke(strokeWidth, stroke);
		return d;
	}

	private static StateListDrawable stateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sd.addState(new int[] {}, normal);
		return sd;
	}

	private static GradientDrawable round(int color, float radius) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radius);
		return d;
	}

	private static GradientDrawable corners(int color, float[] radii) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadii(radii);
		return d;
	}

	private static int darker(int color) {
		return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
				Color.blue(color) * 4 / 5);
	}

	private static int dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
