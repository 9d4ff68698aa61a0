/*
 * Stand-in for wkvideoplayer's MediaController — NOT the real library.
 * Only holds the page type enum used by SuperVideoPlayer.setPageType.
 */
package com.android.tedcoder.wkvideoplayer.view;

public class MediaController {
	/** 页面类型：全屏 / 非全屏 */
	public enum b_2 {
		EXPAND, SHRINK
	}

	private MediaController() {
	}
}
