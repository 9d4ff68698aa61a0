package com.calderio.lihaoku.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calderio.lihaoku.base.SessionConfig;

/**
 * 商城手机页面的地址与WebView设置
 */
public class UrlSigner {
	/** 手机页面的根地址，页面名接在其后 */
	public static final String MOBILE_BASE = "http://www.shop.example/mobile/";

	/**
	 * 页面需要JavaScript和本地存储
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setupWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

	/**
	 * 完整地址原样返回，页面名接在根地址后
	 */
	public static String buildUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return MOBILE_BASE + url;
	}

	/**
	 * 同buildUrl，已登录时带上当前会话id
	 */
	public static String signUrl(String url) {
		String result = buildUrl(url);
		if (TextUtils.isEmpty(SessionConfig.sessionId)) {
			return result;
		}
		return result + (result.contains("?") ? "&" : "?") + "sessionid=" + SessionConfig.sessionId;
	}
}
