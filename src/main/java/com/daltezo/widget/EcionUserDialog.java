/*
 * Builds a centered, wrap-content dialog from the dialog_user_eicon layout, using the bottom-list
 * style and window animation, and shows it as soon as the object is constructed.
 */
package com.daltezo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daltezo.R;

public class EcionUserDialog {
	private Context context;
	private Dialog mDialog;
	private OnEnsureBtnOnSelectListener listener;
	private View dialogView;
	private LinearLayout ll;

	/**
	 * Constructing the object is enough to display the dialog; no separate show call is needed.
	 */
	public EcionUserDialog(Context context) {
		this.context = context;
		initView();
	}


	private void initView() {
		dialogView = View.inflate(context, R.layout.dialog_user_eicon, null);
		mDialog = new Dialog(context, R.style.bottom_list_dialog);
		mDialog.setContentView(dialogView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Window window = mDialog.getWindow();
		window.setWindowAnimations(R.style.bottom_list_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER;
		wl.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		wl.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		// The edited attributes apply only once they are handed back to the dialog here, before
		// show.
		mDialog.onWindowAttributesChanged(wl);
		mDialog.show();
		
	}

	public void setListener(OnEnsureBtnOnSelectListener listener) {
		this.listener = listener;
	}
	

	public interface OnEnsureBtnOnSelectListener {
		public void onBtnClick();
	}

}
