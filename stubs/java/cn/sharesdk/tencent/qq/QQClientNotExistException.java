/*
 * Stand-in for ShareSDK's "QQ client not installed" error — NOT the real SDK.
 * Reported by the stand-in Platform when no QQ account is stored.
 */
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends RuntimeException {
	public QQClientNotExistException() {
		super("QQ client is not installed (ShareSDK stand-in)");
	}
}
