/*
 * Shows an image full screen in a popup window anchored to a given view, and closes it when the
 * image is tapped. The constructor builds the popup and the zoomable image view once. showPhoto
 * opens the popup and then hands the URL to the image loader. closePhoto and isShowing act only
 * while the popup is on screen.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.config.ImageConfig;
import com.daltezo.R;
import com.zalratec.photoview.PhotoView;

public class PhotoShowView {

	private FrameLayout mFrameLayout;
	private View mView;

	private PhotoView mPhotoView;
	private PopupWindow mPopupWindow;

	@SuppressLint("ClickableViewAccessibility")
	public PhotoShowView(Context context, View view) {
		mView = view;
		mPopupWindow = new PopupWindow();

		mFrameLayout = (FrameLayout) View.inflate(context, R.layout.view_photo_show_layout, null);
		mPhotoView = (PhotoView) mFrameLayout.findViewById(R.id.iv_photo);
		mPhotoView.enable();
		mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setContentView(mFrameLayout);

		mPhotoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				closePhoto();
			}
		});
	}

	public void showPhoto(String imgUrl) {
		// The popup is opened first and the URL is passed on afterwards; when the picture appears
		// is up to ImageConfig.
		mPopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
		ImageConfig.displayImage(imgUrl, mPhotoView);
	}

	public void closePhoto() {
		// Dismissing only while showing means a second close call does nothing.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return (mPopupWindow != null && mPopupWindow.isShowing());
	}

}
