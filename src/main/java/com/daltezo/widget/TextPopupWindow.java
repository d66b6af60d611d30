/*
 * Shows the given text in a popup anchored to clickView. The constructor inflates the layout and
 * installs a click listener on clickView, replacing any earlier one. Each click then shows the
 * popup just below the anchor, a fifth of its width to the right.
 */
package com.daltezo.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltezo.R;

public class TextPopupWindow extends PopupWindow {
	private String text;
	private Context contetx;
	private View clickView;
	
	public TextPopupWindow(String text,Context context,final View clickView){
		this.text = text;
		this.clickView = clickView;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		final View v1 = View.inflate(context, R.layout.text, null);
		TextView tv = (TextView) v1.findViewById(R.id.tv);
		tv.setText(text);
		setContentView(v1);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.title_function_bg));
		final int[] location = new int[2];
		// The screen position is read here and read again on every click.
		clickView.getLocationOnScreen(location);
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickView.getLocationOnScreen(location);
				clickView.getMeasuredWidth();
				v1.getMeasuredWidth();
				// Example: an anchor at screen (100, 400), 200 wide and 50 tall, shows the popup
				// at (140, 450).
				showAtLocation(clickView, Gravity.NO_GRAVITY, location[0]+clickView.getMeasuredWidth()/5, location[1]
						+ clickView.getMeasuredHeight());
			}
		});
	}
	
	
}
