package com.calderio.lihaoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.lihaoku.R;

/**
 * 底部菜单：首页、好礼、分类、购物车、我的
 */
public class Bottommenu1 extends LinearLayout {
	private static final int[] LABELS = { R.string.bottom_menu_home, R.string.bottom_menu_haoli,
			R.string.bottom_menu_category, R.string.bottom_menu_cart, R.string.bottom_menu_my };

	private ImageButton[] buttons = new ImageButton[LABELS.length];
	private OnPositionClickListener listener;

	public Bottommenu1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < LABELS.length; i++) {
			final int position = i;
			LinearLayout tab = new LinearLayout(context);
			tab.setOrientation(VERTICAL);
			tab.setGravity(Gravity.CENTER);
			final ImageButton button = new ImageButton(context);
			button.setBackgroundResource(R.drawable.bottom_menu_tab_selector);
			button.setImageResource(R.drawable.bottom_menu_icon);
			TextView label = new TextView(context);
			label.setText(LABELS[i]);
			label.setGravity(Gravity.CENTER);
			tab.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			tab.addView(label);
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPositionClick(position, button);
					}
				}
			});
			buttons[i] = button;
		}
	}

	/**
	 * 选中指定位置的按钮
	 */
	public void setSelection(int position) {
		setBtnBackgroup(buttons[position]);
	}

	/**
	 * 选中ibutton，其余按钮取消选中
	 */
	public void setBtnBackgroup(ImageButton ibutton) {
		for (ImageButton button : buttons) {
			button.setSelected(button == ibutton);
		}
	}

	public void setOnPositionClickListener(OnPositionClickListener listener) {
		this.listener = listener;
	}

	public interface OnPositionClickListener {
		void onPositionClick(int position, ImageButton ibutton);
	}
}
