package com.daltezo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.daltezo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Blurred cover as a view's background: loads the image, crops it to the target's shape, blurs
 * it and fades it in. With no image (empty url, or loading fails) the target gets a plain grey.
 */
public class FastBlur {

	/** The image is blurred at 1/SCALE of the target size, which also widens the blur. */
	private static final int SCALE = 4;
	private static final int NO_IMAGE_COLOR = 0xFF666666;

	public void blur(final Context c, final View target, final int width, final int height, final float radius,
			String imageUrl) {
		ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				show(c, target, width, height, radius, loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				show(c, target, width, height, radius, null);
			}
		});
	}

	private void show(Context c, View target, int width, int height, float radius, Bitmap image) {
		if (image == null) {
			target.setBackgroundColor(NO_IMAGE_COLOR);
			return;
		}
		int w = Math.max(1, width / SCALE);
		int h = Math.max(1, height / SCALE);
		// Centre crop: the largest part of the image with the target's proportions.
		Rect src;
		if ((long) image.getWidth() * h > (long) image.getHeight() * w) {
			int cw = (int) ((long) image.getHeight() * w / h);
			src = new Rect((image.getWidth() - cw) / 2, 0, (image.getWidth() + cw) / 2, image.getHeight());
		} else {
			int ch = (int) ((long) image.getWidth() * h / w);
			src = new Rect(0, (image.getHeight() - ch) / 2, image.getWidth(), (image.getHeight() + ch) / 2);
		}
		Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(small).drawBitmap(image, src, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));

		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int r = Math.max(1, Math.round(radius));
		boxBlur(pixels, w, h, r, true);
		boxBlur(pixels, w, h, r, false);
		small.setPixels(pixels, 0, w, 0, 0, w, h);

		target.setBackgroundDrawable(new BitmapDrawable(c.getResources(), small));
		target.startAnimation(AnimationUtils.loadAnimation(c, R.anim.blur_alpha));
	}

	/**
	 * One pass of a box blur along rows (horizontal) or columns: each pixel becomes the mean of
	 * the 2r+1 pixels around it, the edge pixel standing in past the border.
	 */
	private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int[] line = new int[len];
		int div = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int start = horizontal ? l * w : l;
			for (int i = 0; i < len; i++) {
				line[i] = pixels[start + i * step];
			}
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = line[Math.max(0, Math.min(len - 1, i))];
				sa += p >>> 24;
				sr += (p >> 16) & 0xFF;
				sg += (p >> 8) & 0xFF;
				sb += p & 0xFF;
			}
			for (int i = 0; i < len; i++) {
				pixels[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				int out = line[Math.max(0, i - r)];
				int in = line[Math.min(len - 1, i + r + 1)];
				sa += (in >>> 24) - (out >>> 24);
				sr += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
				sg += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
				sb += (in & 0xFF) - (out & 0xFF);
			}
		}
	}
}
