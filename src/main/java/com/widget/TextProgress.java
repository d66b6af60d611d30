/*
 * Progress bar with a percentage label that follows the fill. It inflates text_progress_view into
 * itself, and the XML constructor applies the drawable, max and starting progress attributes.
 * setProgress writes the label text and moves the label to the fill's end once the layout has
 * widths.
 */
package com.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltezo.R;

public class TextProgress extends LinearLayout {

	LinearLayout mRootView;

	public TextProgress(Context context) {
		super(context);
		initViews(context);
	}

	public TextProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// getIndex walks only the attributes actually set in XML, so unset ones keep the bar's
		// defaults.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextProgress);
		initViews(context);
		ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.view_pro);
		if (ta != null && ta.getIndexCount() > 0) {
			for (int i = 0; i < ta.getIndexCount(); i++) {
				int attr = ta.getIndex(i);

				if (attr == R.styleable.TextProgress_progressDrawable) {
					progressBar.setProgressDrawable(ta.getDrawable(attr));
				} else if (attr == R.styleable.TextProgress_max) {
					progressBar.setMax(ta.getInt(attr, 0));
				}  else if (attr == R.styleable.TextProgress_progress) {
					// Runs during construction, so the label is placed at the first layout pass.
					this.setProgress(ta.getInt(attr, 0));
				} else if (attr == R.styleable.TextProgress_style) {
				}
			}
		}
		if (ta != null) {
			ta.recycle();
		}
	}

	private void initViews(Context context) {
		mRootView = (LinearLayout) View.inflate(context, R.layout.text_progress_view, null);
		addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置进度
	 */
	public void setProgress(final int progress) {
		final TextView textPro = (TextView) mRootView.findViewById(R.id.progressBarText);
		textPro.setText(progress + "%");
		final ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.view_pro);
		progressBar.setProgress(0);
		// Widths are only known after layout, so the label is placed in a layout listener, which
		// runs once: moving the label lays the view out again.
		mRootView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				// 文字跟随进度位置
				int leftMargin = mRootView.getWidth() * progress / 100 - textPro.getWidth();
				// This resolves to LinearLayout.LayoutParams, so the cast needs the label's parent
				// in the layout to be a LinearLayout.
				LayoutParams params = (LayoutParams) textPro.getLayoutParams();
				if (leftMargin < 0) {
					leftMargin = 0;
				}
				params.leftMargin = leftMargin;
				textPro.setLayoutParams(params);
				progressBar.setProgress(progress);
			}
		});
		progressBar.setProgress(progress);
	}

}
