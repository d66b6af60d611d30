package com.zalratec.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.skytree.epub.ReflowableControl;
import com.utils.FileUtils;
import com.zalratec.view.EpubWindow;

import java.io.File;
import java.io.IOException;

/**
 * Reader helpers tied to the EPUB engine: copying an asset folder out, and placing a bubble window
 * by a text selection.
 */
public class SkyUtils {

	/** Copies assets/assetDir with everything in it to destDir/assetDir. */
	public static void CopyAssetsDir(Context context, String assetDir, String destDir) {
		try {
			copyAsset(context.getAssets(), assetDir, new File(destDir, new File(assetDir).getName()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyAsset(AssetManager assets, String path, File dest) throws IOException {
		String[] children = assets.list(path);
		if (children != null && children.length > 0) {
			dest.mkdirs();
			for (String child : children) {
				copyAsset(assets, path + "/" + child, new File(dest, child));
			}
			return;
		}
		dest.getParentFile().mkdirs();
		FileUtils.copy(assets.open(path), dest);
	}

	/**
	 * Sizes the window width x height and places it, in the reader view's coordinates, centred on
	 * the selection: above its start (arrow pointing down) when there is room, otherwise below its
	 * end (arrow pointing up); kept inside the reader view.
	 */
	public static void showWindow(ReflowableControl control, EpubWindow window, int width, int height, Rect start,
			Rect end) {
		int viewWidth = control.getWidth();
		int viewHeight = control.getHeight();
		int left;
		int top;
		if (start.top - height >= 0) {
			left = start.centerX() - width / 2;
			top = start.top - height;
			window.setArrowDirection(false);
		} else {
			left = end.centerX() - width / 2;
			top = end.bottom;
			window.setArrowDirection(true);
		}
		if (viewWidth > 0) {
			left = Math.max(0, Math.min(left, viewWidth - width));
		}
		if (viewHeight > 0) {
			top = Math.max(0, Math.min(top, viewHeight - height));
		}
		ViewGroup.LayoutParams lp = window.getLayoutParams();
		RelativeLayout.LayoutParams params = lp instanceof RelativeLayout.LayoutParams ? (RelativeLayout.LayoutParams) lp
				: new RelativeLayout.LayoutParams(width, height);
		params.width = width;
		params.height = height;
		params.leftMargin = left;
		params.topMargin = top;
		window.setLayoutParams(params);
	}
}
