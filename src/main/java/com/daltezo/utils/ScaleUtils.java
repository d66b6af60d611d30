package com.daltezo.utils;

import android.content.Context;
import android.view.WindowManager;

/**
 * 根据设计稿宽度和适配手机宽度获取要缩放的相应寸数
 */
public class ScaleUtils {

	/**
	 * @param imgSourceWidth 图片原始宽
	 * @param imgSourceHeight 图片原始高
	 * @param imgScaleWidth 图片缩放宽
	 * @return 缩放图片后对应的高
	 */
	public static int getScaleHeight(int imgSourceWidth,int imgSourceHeight,int imgScaleWidth){
		// Keeps the source aspect ratio; integer division truncates, e.g. 200x280 scaled to width
		// 288 gives 288*280/200 = 403. imgSourceWidth must not be zero.
		return (imgScaleWidth*imgSourceHeight)/imgSourceWidth;
	}
	/**
	 * @param context 上下文context
	 * @param imgTempWidth 项目设计稿中图片的宽度
	 * @return 适配此控件应该有的宽度
	 */
	public static int getScaleWidth(Context context,int imgTempWidth){
		//获取手机屏幕的宽
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
        // Scales a width from a 750-wide design to this screen width, e.g. 200 becomes
        // 200*1080/750 = 288 on a 1080 screen.
        int swidth=wm.getDefaultDisplay().getWidth();   
        //获取到适配后当前要适配相应寸数的宽
		return (imgTempWidth*swidth)/750;
	}
	/**
	 * @param context 上下文context
	 * @return 获取当前手机的屏幕宽度
	 */
	public static int getScreewWidth(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
        return wm.getDefaultDisplay().getWidth();   
	}
}
