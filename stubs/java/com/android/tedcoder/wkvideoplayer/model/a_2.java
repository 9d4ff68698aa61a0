/*
 * Stand-in for wkvideoplayer's video model — NOT the real library.
 * A video is a list of VideoUrl.
 */
package com.android.tedcoder.wkvideoplayer.model;

import java.util.ArrayList;

public class a_2 {
	private ArrayList<VideoUrl> videoUrls;

	public void a(ArrayList<VideoUrl> videoUrls) {
		this.videoUrls = videoUrls;
	}

	public ArrayList<VideoUrl> getVideoUrls() {
		return videoUrls;
	}
}
