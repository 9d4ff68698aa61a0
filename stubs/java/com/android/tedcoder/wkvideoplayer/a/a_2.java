/*
 * Stand-in for wkvideoplayer's screen helpers — NOT the real library.
 * Reads the display metrics of the given context.
 */
package com.android.tedcoder.wkvideoplayer.a;

import android.content.Context;

public class a_2 {
	private a_2() {
	}

	/** 屏幕高度（px） */
	public static int a(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** 屏幕宽度（px） */
	public static int b(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** dp 转 px */
	public static int a(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
