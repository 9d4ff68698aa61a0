/*
 * Stand-in for ShareSDK's "Wechat client not installed" error — NOT the real SDK.
 * Reported by the stand-in Platform when no Wechat account is stored.
 */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends RuntimeException {
	public WechatClientNotExistException() {
		super("Wechat client is not installed (ShareSDK stand-in)");
	}
}
