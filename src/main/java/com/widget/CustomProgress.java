package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.daltezo.R;

/**
 * Small spinner box with a line of text. show(...) builds and shows one; messageTv is the text
 * of the last one shown, which download progress updates.
 */
public class CustomProgress extends Dialog {

	/** Text view of the most recently shown box. */
	public static TextView messageTv;

	public CustomProgress(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgress show(Context context, CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		CustomProgress dialog = new CustomProgress(context, R.style.Custom_Progress);
		dialog.setContentView(R.layout.progress_custom);
		messageTv = (TextView) dialog.findViewById(R.id.message);
		if (TextUtils.isEmpty(message)) {
			messageTv.setVisibility(View.GONE);
		} else {
			messageTv.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.show();
		return dialog;
	}
}
