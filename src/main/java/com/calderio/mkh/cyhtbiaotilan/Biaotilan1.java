package com.calderio.mkh.cyhtbiaotilan;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 标题栏：居中标题，可选左侧图标
 */
public class Biaotilan1 extends RelativeLayout {
	private Context context;
	private ImageView leftIcon;// 左图标
	private TextView titleText;// 标题
	private int backgroundColor = 0xffe4393c;// 背景色
	private int iconSize = 24;// 默认图标大小(dp)
	private int iconMargin = 12;// 图标外边距(dp)

	public Biaotilan1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setBackgroundColor(backgroundColor);

		leftIcon = new ImageView(context);
		leftIcon.setVisibility(GONE);
		addView(leftIcon, new LayoutParams(dp(iconSize), dp(iconSize)));

		titleText = new TextView(context);
		titleText.setSingleLine(true);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_IN_PARENT);
		addView(titleText, titleParams);
	}

	private int dp(float d) {
		return (int) (context.getResources().getDisplayMetrics().density * d + 0.5f);
	}

	/**
	 * 设置标题、字体大小(sp)和颜色
	 */
	public void setTitleStyle(String title, int textSize, int textColor) {
		titleText.setText(title);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		titleText.setTextColor(textColor);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * 设置左图标(宽高为像素)和点击事件
	 */
	public void setLeftIcon(int drawableRes, int width, int height, View.OnClickListener listener) {
		LayoutParams params = new LayoutParams(width, height);
		params.addRule(CENTER_VERTICAL);
		params.leftMargin = dp(iconMargin);
		leftIcon.setLayoutParams(params);
		leftIcon.setImageResource(drawableRes);
		leftIcon.setOnClickListener(listener);
		leftIcon.setVisibility(VISIBLE);
	}

	/**
	 * 默认大小的左图标
	 */
	public void setLeftIconListener(int drawableRes, View.OnClickListener listener) {
		setLeftIcon(drawableRes, dp(iconSize), dp(iconSize), listener);
	}
}
