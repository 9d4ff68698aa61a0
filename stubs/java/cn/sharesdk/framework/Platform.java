/*
 * Stand-in for ShareSDK's Platform — NOT the real SDK.
 * authorize() succeeds only when the PlatformDb holds an account (put there
 * through the stand-in's own setters); otherwise it reports "client not installed".
 * Results are reported on a background thread, as the real SDK does.
 */
package cn.sharesdk.framework;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private volatile PlatformActionListener listener;
	private volatile boolean valid;

	Platform(String name) {
		this.name = name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return valid;
	}

	/** 只清除授权状态；账号代表手机客户端里的账号，保留不动 */
	public void removeAccount() {
		valid = false;
	}

	public void SSOSetting(boolean disable) {
		// 替身没有网页授权和客户端授权之分
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void authorize() {
		final PlatformActionListener l = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (hasAccount()) {
					valid = true;
					if (l != null) {
						l.onComplete(Platform.this, ACTION_AUTHORIZING, db.exportData());
					}
				} else if (l != null) {
					l.onError(Platform.this, ACTION_AUTHORIZING, clientNotInstalled());
				}
			}
		}, "ShareSDK-stand-in-" + name).start();
	}

	private boolean hasAccount() {
		if (notEmpty(db.getUserId())) {
			return true;
		}
		return Wechat.NAME.equals(name) && notEmpty(db.get("unionid"));
	}

	private Throwable clientNotInstalled() {
		if (Wechat.NAME.equals(name)) {
			return new WechatClientNotExistException();
		}
		if (QQ.NAME.equals(name)) {
			return new QQClientNotExistException();
		}
		return new RuntimeException(name + " client is not installed (ShareSDK stand-in)");
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
