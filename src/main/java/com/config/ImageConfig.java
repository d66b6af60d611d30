package com.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Image display through Universal Image Loader (set up app-wide by EBookApplication), cached in
 * memory and on disk, with a plain grey placeholder while loading, for an empty url and on failure.
 */
public class ImageConfig {

	/** Display type of a user's or commenter's avatar (MineFragment/MyInfoActivity 3, comments 2). */
	private static final int TYPE_AVATAR_COMMENT = 2;
	private static final int TYPE_AVATAR_USER = 3;

	private static final int PLACEHOLDER = Color.rgb(0xdd, 0xdd, 0xdd);

	/** Sets up the loader with its defaults when the application has not done so. */
	private static synchronized void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	private static DisplayImageOptions options(BitmapDisplayer displayer) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageOnLoading(new ColorDrawable(PLACEHOLDER))
				.showImageForEmptyUri(new ColorDrawable(PLACEHOLDER))
				.showImageOnFail(new ColorDrawable(PLACEHOLDER))
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (displayer != null) {
			builder.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(displayer);
		}
		return builder.build();
	}

	/** Shows the image at url ("http(s)://", "file://", or "" for the placeholder) in the view. */
	public static void displayImage(String url, ImageView imageView) {
		init(imageView.getContext());
		ImageLoader.getInstance().displayImage(url, imageView, options(null));
	}

	/** As displayImage; types 2 and 3 (avatars) are shown as circles. */
	public static void displayImage(String url, ImageView imageView, int type) {
		init(imageView.getContext());
		if (type == TYPE_AVATAR_COMMENT || type == TYPE_AVATAR_USER) {
			ImageLoader.getInstance().displayImage(url, imageView, options(new CircleBitmapDisplayer()));
		} else {
			ImageLoader.getInstance().displayImage(url, imageView, options(null));
		}
	}

	/** Shows the image with its corners rounded by radius pixels. */
	public static void displayRoundsImage(String url, ImageView imageView, int radius) {
		init(imageView.getContext());
		ImageLoader.getInstance().displayImage(url, imageView, options(new RoundedBitmapDisplayer(radius)));
	}

	/** A copy of the bitmap with corners rounded by pixels (a large value such as 9999 gives a circle). */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float radius = Math.min(pixels, Math.min(w, h) / 2f);
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
