package com.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.R;

/**
 * Text that shows at most maxCollapsedLines lines until expanded. The view given to
 * setExpandClick toggles it; each toggle reports the new state to expandListener.
 */
public class ExpandTextView extends LinearLayout {

	public interface expandListener {
		void expandChange(boolean mCollapsed);
	}

	private final TextView mTextView;
	private int mMaxCollapsedLines;
	private int mAnimDuration;
	private float mAnimAlphaStart;
	private boolean mCollapsed = true;
	private expandListener mListener;

	public ExpandTextView(Context context) {
		this(context, null);
	}

	public ExpandTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandTextView);
		mMaxCollapsedLines = a.getInt(R.styleable.ExpandTextView_maxCollapsedLines, 3);
		mAnimDuration = a.getInt(R.styleable.ExpandTextView_animDuration, 300);
		mAnimAlphaStart = a.getFloat(R.styleable.ExpandTextView_animAlphaStart, 0.7f);
		a.recycle();
		mTextView = new TextView(context);
		mTextView.setMaxLines(mMaxCollapsedLines);
		addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Sets the text and shows it collapsed. */
	public void setText(CharSequence text) {
		mCollapsed = true;
		mTextView.setMaxLines(mMaxCollapsedLines);
		mTextView.setText(text);
	}

	public void setExpandClick(View clickView) {
		clickView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public boolean ismCollapsed() {
		return mCollapsed;
	}

	public void setExpanListener(expandListener listener) {
		mListener = listener;
	}

	private void toggle() {
		mCollapsed = !mCollapsed;
		mTextView.setMaxLines(mCollapsed ? mMaxCollapsedLines : Integer.MAX_VALUE);
		AlphaAnimation fade = new AlphaAnimation(mAnimAlphaStart, 1f);
		fade.setDuration(mAnimDuration);
		mTextView.startAnimation(fade);
		if (mListener != null) {
			mListener.expandChange(mCollapsed);
		}
	}
}
