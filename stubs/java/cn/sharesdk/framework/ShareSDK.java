/*
 * Stand-in for ShareSDK (third-party sign-in service) — NOT the real SDK.
 * Keeps one Platform per name in memory; no network, no client apps.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
	private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
		// 替身无需初始化
	}

	/** 每个名字只有一个 Platform 实例 */
	public static synchronized Platform getPlatform(String name) {
		Platform platform = PLATFORMS.get(name);
		if (platform == null) {
			platform = new Platform(name);
			PLATFORMS.put(name, platform);
		}
		return platform;
	}

	public static void stopSDK(Context context) {
		// 替身无需释放
	}
}
