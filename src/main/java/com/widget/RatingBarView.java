/*
 * Builds one star ImageView per configured star, in child order, so child i stands for score i +
 * 1. setStar repaints the first mStarCount children by index and assumes they are these stars.
 * Each star's click listener, only while mClickable is set, calls setStar with its own score and
 * then reports that score to the listener together with the view's tag.
 */
package com.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltezo.R;

/**
 * A row of stars. setStar(n) fills the first n. While setmClickable(true), tapping a star fills up
 * to it and reports its number (1-based) to OnRatingListener, with the view's tag as bindObject.
 */
public class RatingBarView extends LinearLayout {

	public interface OnRatingListener {
		void onRating(Object bindObject, int RatingScore);
	}

	/**
	 * Off by default, so taps do nothing until setmClickable(true); setStar called from code works
	 * either way.
	 */
	private boolean mClickable;
	private OnRatingListener mOnRatingListener;
	private int mStarCount;
	private int mStarEmpty;
	private int mStarFill;

	public RatingBarView(Context context) {
		this(context, null);
	}

	public RatingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBarView);
		int starSize = (int) a.getDimension(R.styleable.RatingBarView_starImageSize, 0);
		mStarCount = a.getInteger(R.styleable.RatingBarView_starCount, 5);
		mStarEmpty = a.getResourceId(R.styleable.RatingBarView_starEmpty, R.drawable.xingxing_nor);
		mStarFill = a.getResourceId(R.styleable.RatingBarView_starFill, R.drawable.xingxing_per);
		a.recycle();

		for (int i = 0; i < mStarCount; i++) {
			ImageView star = new ImageView(context);
			// A starImageSize of 0, the value when the attribute is unset, falls back to
			// WRAP_CONTENT, so each star takes its drawable's own size.
			int size = starSize > 0 ? starSize : ViewGroup.LayoutParams.WRAP_CONTENT;
			star.setLayoutParams(new LayoutParams(size, size));
			star.setScaleType(ImageView.ScaleType.FIT_CENTER);
			star.setImageResource(mStarEmpty);
			// Copied into a final local so each listener keeps its own 1-based score: the third
			// star (i = 2) reports 3.
			final int score = i + 1;
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mClickable) {
						setStar(score);
						if (mOnRatingListener != null) {
							mOnRatingListener.onRating(getTag(), score);
						}
					}
				}
			});
			addView(star);
		}
	}

	public void setmClickable(boolean clickable) {
		mClickable = clickable;
	}

	public void setOnRatingListener(OnRatingListener listener) {
		mOnRatingListener = listener;
	}

	public void setStar(int starCount) {
		setStar(starCount, false);
	}

	/** Fills the first starCount stars; with animation the filled ones grow in. */
	public void setStar(int starCount, boolean animation) {
		// Clamped to 0..mStarCount: with 5 stars, setStar(7) fills all five and setStar(-1) fills
		// none.
		starCount = Math.max(0, Math.min(starCount, mStarCount));
		for (int i = 0; i < mStarCount; i++) {
			ImageView star = (ImageView) getChildAt(i);
			star.setImageResource(i < starCount ? mStarFill : mStarEmpty);
			// Only filled stars animate, each growing from zero to full size around its centre
			// over 300 ms; empty ones just swap their image.
			if (animation && i < starCount) {
				ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				grow.setDuration(300);
				star.startAnimation(grow);
			}
		}
	}
}
