/*
 * Stand-in for ShareSDK's QQ platform — NOT the real SDK; only holds the platform name.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";

	private QQ() {
	}
}
