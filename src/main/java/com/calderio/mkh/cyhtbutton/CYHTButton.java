package com.calderio.mkh.cyhtbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * 圆角按钮，样式由ButtonStyler设置
 */
public class CYHTButton extends Button {
	private int color = 0xffe4393c;// 背景色
	private int pressColor = 0xffb52b2d;// 按下时背景色
	private int textSize = 16;// 文字大小(sp)
	private int textColor = 0xffffffff;// 文字颜色
	private int radius = 5;// 圆角(dp)

	public CYHTButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetStyle();
	}

	/**
	 * 恢复默认样式，保留当前文字
	 */
	public void resetStyle() {
		ButtonStyler.getInstance().configure(this, color, pressColor, getText().toString(), textSize, textColor, radius);
	}

	/**
	 * 设置文字、大小(sp)和颜色
	 */
	public void setTextStyle(String text, int size, int color) {
		setText(text);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		setTextColor(color);
	}
}
