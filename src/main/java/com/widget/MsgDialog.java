package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.daltezo.R;

/**
 * Message box with a title, a message and one or two buttons. A button runs its listener, then
 * closes the box. A null title hides the title row; a null button text keeps the default "确定".
 */
public class MsgDialog extends Dialog {

	public interface LeftBtnClickListener {
		void onClick();
	}

	public interface RightBtnClickListener {
		void onClick();
	}

	private LeftBtnClickListener mLeftListener;
	private RightBtnClickListener mRightListener;

	/**
	 * Two buttons, left (confirm) and right (cancel); a null rightBtn leaves only the left one.
	 */
	public MsgDialog(Context context, String title, String leftBtn, String rightBtn, String msg) {
		super(context, R.style.Msg_Dialog);
		init(title, leftBtn, rightBtn, msg);
	}

	/** One button (the left one), with the text btn. */
	public MsgDialog(Context context, String btn, String title, String msg) {
		super(context, R.style.Msg_Dialog);
		init(title, btn, null, msg);
	}

	private void init(String title, String leftBtn, String rightBtn, String msg) {
		setContentView(R.layout.dialog_msg_customer);
		TextView titleTv = (TextView) findViewById(R.id.title);
		if (title == null) {
			titleTv.setVisibility(View.GONE);
			findViewById(R.id.title_line).setVisibility(View.GONE);
		} else {
			titleTv.setText(title);
		}
		((TextView) findViewById(R.id.message)).setText(msg);

		TextView leftTv = (TextView) findViewById(R.id.left_btn);
		if (leftBtn != null) {
			leftTv.setText(leftBtn);
		}
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLeftListener != null) {
					mLeftListener.onClick();
				}
				dismiss();
			}
		});

		TextView rightTv = (TextView) findViewById(R.id.right_btn);
		if (rightBtn == null) {
			rightTv.setVisibility(View.GONE);
			findViewById(R.id.center_line).setVisibility(View.GONE);
		} else {
			rightTv.setText(rightBtn);
			rightTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRightListener != null) {
						mRightListener.onClick();
					}
					dismiss();
				}
			});
		}
	}

	public void setLeftBtnClickListener(LeftBtnClickListener listener) {
		mLeftListener = listener;
	}

	public void setRightClickListener(RightBtnClickListener listener) {
		mRightListener = listener;
	}

	public void showDialog() {
		show();
	}
}
