/*
 * Reads pixel dimensions from the default display and converts pixels to scaled pixels using the
 * font-scaled density.
 */
package com.calderio.mkh.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {
	
	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Both screen getters take their size from the default display's metrics, not from the
		// window or view.
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	/**
	 * px转sp
	 */
	public static int pxToSp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds positive values to the nearest integer. For example,
		// 45 px at scaledDensity 2.0 gives 22.5 + 0.5, truncated to 23.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 获取屏幕高度
	 */
	 public static int getScreenHeight(Context context) {
		 DisplayMetrics dm = new DisplayMetrics();
		 //取得窗口属性
		 WindowManager windowManager = (WindowManager)
		 context.getSystemService(Context.WINDOW_SERVICE);
		 windowManager.getDefaultDisplay().getMetrics(dm);
		 return dm.heightPixels;
	 }

}
