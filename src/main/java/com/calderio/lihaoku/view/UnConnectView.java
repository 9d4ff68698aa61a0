package com.calderio.lihaoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 离线视图：无网络时显示，点击重试
 */
public class UnConnectView extends TextView {

	public UnConnectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示离线视图，点击时调用retryListener
	 */
	public void showOffline(View.OnClickListener retryListener) {
		setOnClickListener(retryListener);
		setVisibility(View.VISIBLE);
	}

	public void hideOffline() {
		setVisibility(View.GONE);
	}

	public boolean isOfflineShown() {
		return getVisibility() == View.VISIBLE;
	}
}
