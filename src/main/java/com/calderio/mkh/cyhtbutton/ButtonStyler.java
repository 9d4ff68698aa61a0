package com.calderio.mkh.cyhtbutton;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 按钮样式：正常、按下、不可用三种背景
 */
public class ButtonStyler {
	private static ButtonStyler instance = null;
	private int disabledColor = 0xffc2c2c2;// 不可用时背景色

	private ButtonStyler() {

	}

	public static ButtonStyler getInstance() {
		if (instance == null) {
			synchronized (ButtonStyler.class) {
				if (instance == null) {
					instance = new ButtonStyler();
				}
			}
		}
		return instance;
	}

	/**
	 * radius为圆角(dp)，textSize为文字大小(sp)
	 */
	public void configure(CYHTButton button, int color, int pressColor, String text, int textSize, int textColor, int radius) {
		float radiusPx = radius * button.getResources().getDisplayMetrics().density;
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { -android.R.attr.state_enabled }, createDrawable(disabledColor, radiusPx));
		background.addState(new int[] { android.R.attr.state_pressed }, createDrawable(pressColor, radiusPx));
		background.addState(new int[] {}, createDrawable(color, radiusPx));
		button.setBackgroundDrawable(background);
		button.setTextStyle(text, textSize, textColor);
	}

	private GradientDrawable createDrawable(int color, float radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}
}
