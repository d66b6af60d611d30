/*
 * Stand-in for com.clip.view.ClipImageActivity, the image cropper the app's avatar screens call
 * (an outside widget; no registry serves it). A small working replacement with no screen of its
 * own: it takes the image from the extra "filePath" (which wins) or the intent's Uri, crops its
 * centre square, writes that as a JPEG into the app's cache and returns RESULT_OK with the file's
 * path in the extra "path". An image it cannot read gives a message and RESULT_CANCELED.
 */
package com.clip.view;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class ClipImageActivity extends Activity {
	/** Larger images are read at a half, a quarter … of their size. */
	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = clip(getIntent().getStringExtra("filePath"), getIntent().getData());
		if (path == null) {
			Toast.makeText(this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("path", path));
		}
		finish();
	}

	/** Returns the path of the cropped JPEG, or null. */
	private String clip(String filePath, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(filePath, uri, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap image = decode(filePath, uri, options);
		if (image == null) {
			return null;
		}
		int side = Math.min(image.getWidth(), image.getHeight());
		Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side,
				side);
		File file = new File(getCacheDir(), "clip_image.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return file.getPath();
	}

	private Bitmap decode(String filePath, Uri uri, BitmapFactory.Options options) {
		if (filePath != null) {
			return BitmapFactory.decodeFile(filePath, options);
		}
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
