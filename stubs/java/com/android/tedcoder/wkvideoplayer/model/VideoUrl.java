/*
 * Stand-in for wkvideoplayer's VideoUrl model — NOT the real library.
 * One playable address (local file path or http address).
 */
package com.android.tedcoder.wkvideoplayer.model;

public class VideoUrl {
	private String url;
	// MediaPlayer 对本地路径和网络地址一视同仁，这个标志只是保存下来
	private boolean online;

	public void a(String url) {
		this.url = url;
	}

	public void a(boolean online) {
		this.online = online;
	}

	public String getUrl() {
		return url;
	}
}
