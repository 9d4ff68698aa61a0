/*
 * Stand-in for ShareSDK's PlatformDb — NOT the real SDK.
 * An in-memory key/value store; the put* setters are the stand-in's own and
 * are the only way an account gets in.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	private static final String KEY_USER_ID = "userID";
	private static final String KEY_USER_NAME = "nickname";
	private static final String KEY_USER_ICON = "icon";

	private final HashMap<String, String> values = new HashMap<String, String>();

	PlatformDb() {
	}

	public synchronized String get(String key) {
		return values.get(key);
	}

	public String getUserId() {
		return get(KEY_USER_ID);
	}

	public String getUserName() {
		return get(KEY_USER_NAME);
	}

	public String getUserIcon() {
		return get(KEY_USER_ICON);
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}

	public void putUserId(String userId) {
		put(KEY_USER_ID, userId);
	}

	public void putUserName(String userName) {
		put(KEY_USER_NAME, userName);
	}

	public void putUserIcon(String userIcon) {
		put(KEY_USER_ICON, userIcon);
	}

	/** 授权成功时交给 onComplete 的数据副本 */
	synchronized HashMap<String, Object> exportData() {
		return new HashMap<String, Object>(values);
	}
}
