package com.calderio.lihaoku.base;

/**
 * 页面切换回调，status 为要显示的页面位置
 */
public interface StatusListener {
	void onStatusChanged(int status);
}
