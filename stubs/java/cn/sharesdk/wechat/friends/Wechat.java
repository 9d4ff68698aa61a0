/*
 * Stand-in for ShareSDK's Wechat platform — NOT the real SDK; only holds the platform name.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";

	private Wechat() {
	}
}
