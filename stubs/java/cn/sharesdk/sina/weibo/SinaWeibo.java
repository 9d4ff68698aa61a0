/*
 * Stand-in for ShareSDK's Sina Weibo platform — NOT the real SDK; only holds the platform name.
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";

	private SinaWeibo() {
	}
}
