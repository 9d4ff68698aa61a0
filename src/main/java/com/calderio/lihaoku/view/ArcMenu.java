package com.calderio.lihaoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 弧形菜单：第一个子视图是开关，其余是菜单项(位置从1开始)，布局决定各项的位置
 */
public class ArcMenu extends FrameLayout {
	private boolean open = false;
	private OnItemClickListener listener;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (open) {
					closeMenu();
				} else {
					openMenu();
				}
			}
		});
		for (int i = 1; i < getChildCount(); i++) {
			final int pos = i;
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(v, pos);
					}
					closeMenu();
				}
			});
		}
	}

	private void setItemsVisibility(int visibility) {
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visibility);
		}
	}

	private void openMenu() {
		open = true;
		setItemsVisibility(View.VISIBLE);
	}

	public void closeMenu() {
		open = false;
		setItemsVisibility(View.GONE);
	}

	public void setOnMenuItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int pos);
	}
}
