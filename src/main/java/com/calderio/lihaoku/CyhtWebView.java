package com.calderio.lihaoku;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.util.UrlSigner;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;

/**
 * 显示EXTRA_URL指定的网页
 */
public class CyhtWebView extends BaseActivity {
	public static final String EXTRA_URL = "url";

	private Biaotilan1 titleBar;
	private WebView webView;
	private SwipeRefreshLayout refreshLayout;
	private String url;

	@Override
	protected void handleIntentExtras(Bundle extras) {
		url = extras.getString(EXTRA_URL);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cyht_webview;
	}

	@Override
	protected void initViews() {
		titleBar = (Biaotilan1) findViewById(R.id.cyht_webview_biaotilan);
		webView = (WebView) findViewById(R.id.cyht_webview);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.cyht_swipe);
		titleBar.setTitleStyle(getResources().getString(R.string.web_title),
				DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
				getResources().getColor(R.color.cyht_title_text_color));
		titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		UrlSigner.setupWebView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				refreshLayout.setRefreshing(false);
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleBar.setTitle(title);
			}
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.reload();
			}
		});
	}

	@Override
	protected void initData() {
		webView.loadUrl(url);
	}
}
