/*
 * Builds a centred confirm-and-cancel dialog from a caller's layout, which must have a
 * LinearLayout root and the views text_title, etext, etext_layout, btn_cancel and btn_confirm.
 * Passing a non-null hint reveals a digit-only input, whose text goes to OnConfirmListener; with
 * no hint the listener receives null. Each button calls its listener, if one is set, and then
 * closes the dialog.
 */
package com.daltezo.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.R;
import com.widget.RoundBgUtil;

public class BuyCarDialog {
	private Dialog mDialog;
	private LinearLayout mContentView;
	private OnCancelClickListener mOnCancelListener;
	private OnConfirmListener mOnConfirmListener;
	public static final int CANCEL_CLICK = -1;
	private Context mContext;
	private String mEditTextHint;
	private int mResId;
	private String mTitle;
	
	public BuyCarDialog(Context context, int resId, String title,String editTextHint) {
		mTitle = title;
		mContext = context;
		mResId = resId;
		mEditTextHint = editTextHint;
		initView(context);
	}

	private void initView(Context context) {
		mContentView = (LinearLayout) LayoutInflater.from(context).inflate(
				mResId, null);
		mDialog = new Dialog(context, R.style.bottom_list_dialog);
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = mDialog.getWindow();

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mDialog.onWindowAttributesChanged(wl);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(false);

		mContentView.findViewById(R.id.text_title).setBackgroundDrawable(
				RoundBgUtil.getBgTopStateDrawable(mContext, 
						Color.parseColor("#FCFCFC")));
		((TextView)mContentView.findViewById(R.id.text_title)).setText(mTitle);
		final EditText inputText = (EditText) mContentView.findViewById(R.id.etext);
		// etext_layout is shown only when a hint is given; otherwise it keeps the visibility the
		// layout defines.
		if (mEditTextHint!=null) {
			mContentView.findViewById(R.id.etext_layout).setVisibility(View.VISIBLE);
			inputText.setHint(mEditTextHint);
			// DigitsKeyListener limits typed input to 0-9, so no sign or decimal point can be
			// entered.
			inputText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));	
		}
		// 取消窗口
		View cancelBtn = mContentView.findViewById(R.id.btn_cancel);
		cancelBtn.setBackgroundDrawable(
				RoundBgUtil.getLeftButtonDrawable(mContext,
						mContext.getResources().getColor(
								R.color.btn_green_nomal),
						mContext.getResources().getColor(
								R.color.btn_green_press)));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCancelListener != null) {
					mOnCancelListener.onClick();
				}
				cancel();
			}
		});
		// 确认按钮
		View confirmBtn = mContentView.findViewById(R.id.btn_confirm);
		confirmBtn.setBackgroundDrawable(
				RoundBgUtil.getRightButtonDrawable(mContext,
						mContext.getResources().getColor(
								R.color.btn_green_nomal),
						mContext.getResources().getColor(
								R.color.btn_green_press)));
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnConfirmListener != null) {
					// textStr stays null when no hint was given, which lets the listener tell a
					// plain confirm from an empty entry.
					String textStr = null;
					if (mEditTextHint!=null) {
						textStr = inputText.getText().toString();
					}
					mOnConfirmListener.onClick(textStr);
				}
				cancel();
			}
		});
	}

	/**
	 * Cancelling first means a repeated call restarts the dialog.
	 */
	public void show() {
		cancel();
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	/**
	 * Only the cancel button calls this listener; it is not attached to the Dialog, so closing the
	 * dialog another way does not call it.
	 */
	public void setOnCancelListener(
			OnCancelClickListener onCancelListener) {
		mOnCancelListener = onCancelListener;
	}
	
	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		mOnConfirmListener = onConfirmListener;
	}
	
	public interface OnCancelClickListener {
		void onClick();
	}
	public interface OnConfirmListener {
		void onClick(String s);
	}
}
