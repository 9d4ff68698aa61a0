/*
 * Shows one web page whose URL comes from the fragment arguments under "fragmenturl".
 * handleArguments has to set that URL before bindViews and initData, since both call url.contains.
 * initData rewrites the URL with UrlSigner and loads it, or shows a retry view when offline. Link
 * clicks go through handleUrlNavigation. It either loads the link signed in place, reports a
 * status code to the callback, opens CyhtWebView, or starts Login2 and keeps a referer URL. When
 * that login succeeds, handleActivityResult loads the signed referer.
 */
package com.calderio.lihaoku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.lihaoku.base.BaseFragment;
import com.calderio.lihaoku.base.StatusListener;
import com.calderio.lihaoku.util.NetworkUtils;
import com.calderio.lihaoku.util.UrlSigner;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.lihaoku.view.UnConnectView;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.common.DisplayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 网页视图
 */
public class WebFragment extends BaseFragment {
    private WebView webView;
    private UnConnectView unConnectView;
    private LoadingDialog loadingView;
    private SwipeRefreshLayout refreshLayout;
    private Biaotilan1 titleBar;
    /**
     * Set by openLoginWithReferer. It is null when the login URL carried no refererurl parameter,
     * and then nothing is loaded after login.
     */
    private String refererUrl;

    private Handler handler = new Handler();
    private StatusListener callback;

    /**
     * initData replaces this with its signed or built form. That form is what handleUrlNavigation
     * compares clicked links against.
     */
    private String url;

    @Override
    protected int getLayoutId() {
        return R.layout.cyht_webview;
    }

    @Override
    public void onVisible() {
        if(url.contains("")){
            url = "";
            initData();
        }
    }

    @Override
    protected void initViews() {
        UrlSigner.setupWebView(webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void initData() {
        // The offline check comes first. After it, loading is skipped while the offline view is
        // still showing or when there is no URL.
        if (!NetworkUtils.isConnected(getActivity())) {
            webView.setVisibility(View.INVISIBLE);
            unConnectView.showOffline(retryClickListener);
            return;
        }
        if (unConnectView.isOfflineShown() || TextUtils.isEmpty(url)) {
            return;
        }
        // UrlSigner.signUrl or UrlSigner.buildUrl is chosen by the URL's content, and the result
        // is stored back into url.
        if (url.contains("")) {
            url = UrlSigner.signUrl(url);
        } else {
            url = UrlSigner.buildUrl(url);
        }
        webView.loadUrl(url);
    }
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A referer is only present after a login that openLoginWithReferer started, and it is
        // loaded signed in place of the current page.
        if (requestCode == 1 && !TextUtils.isEmpty(refererUrl)) {
            String urlString = "";
            webView.loadUrl(UrlSigner.signUrl(urlString.concat(refererUrl)));
        }
        // Only successful results reach the base class; the early return above skips it for the
        // rest.
        super.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void bindViews(View view) {
        /**标题栏*/
        titleBar = (Biaotilan1) view.findViewById(R.id.cyht_webview_biaotilan);
        titleBar.setTitleStyle("", DisplayUtils.pxToSp(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
                getResources().getColor(R.color.cyht_title_text_color));
        webView = (WebView) view.findViewById(R.id.cyht_webview);
        // 离线视图
        unConnectView = (UnConnectView) view.findViewById(R.id.loading);
        // 等待视图
        loadingView = new LoadingDialog(getActivity());
        //下拉刷新
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.cyht_swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        // Pull-to-refresh is turned off for URLs that match this marker.
        if (url.contains("")) {
            refreshLayout.setEnabled(false);
        }
        updateTitle(url);
    }

    private void updateTitle(final String url){
        // The first match sets the title. If none matches, the empty title set in bindViews stays.
        if (url.contains("")) {
            titleBar.setTitle(getResources().getString(R.string.category_title));
        } else if(url.contains("")) {
            titleBar.setTitle(getResources().getString(R.string.cart_title));
        }else if(url.contains("")) {
            titleBar.setTitle(getResources().getString(R.string.goods_title));
        }
    }

    public void setCallback(StatusListener callback){
        this.callback = callback;
    }

    @Override
    protected void handleArguments(Bundle bundle) {
        if (bundle != null) {
            // A bundle without this key leaves url null.
            url = bundle.getString("fragmenturl");
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
        }
        if (loadingView != null) {
            loadingView.dismiss();
        }
        System.gc();
    }

    WebViewClient webViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True means the link opens in this WebView after signing. Returning true in every
            // case stops the WebView from navigating by itself.
            if(handleUrlNavigation(url)){
                view.loadUrl(UrlSigner.signUrl(url));
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            /**刷新动画*/
            if(refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
            }
            // 显示Loading
            loadingView.show();
        }
        @Override
        public void onPageFinished(WebView webView, String url) {
            // 隐藏Loading
            loadingView.dismiss();
        }
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // 证书错误时由默认处理取消加载
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }
    };


    boolean handleUrlNavigation(String url){
        // Only the in-place branch makes this return true. Every other branch reports a status to
        // the callback or opens another screen, so the current page stays.
        boolean loadInPlace = false;
        if (url.contains("") || url.equals("")) {
            if(callback != null){
                callback.onStatusChanged(0);
            }
        } else if (this.url.contains(url) || url.contains("step=drop_goods")) {
            // 在当前页面内加载
            loadInPlace = true;
        } else if (url.contains("")) {
            if(callback != null){
                callback.onStatusChanged(1);
            }
        } else if (url.contains("")) {
            if(callback != null){
                callback.onStatusChanged(2);
            }
        } else if (url.contains("")&&!url.contains("step=checkout")) {
            if(callback != null){
                callback.onStatusChanged(3);
            }
        } else {
            // Links with "act=login" or "act=vc_login" go to the native login screen instead of a
            // new web view.
            if(url.contains("act=login") || url.contains("act=vc_login")){
                openLoginWithReferer(url);
            }else {
                Intent intent = new Intent(getActivity(), CyhtWebView.class);
                intent.putExtra(CyhtWebView.EXTRA_URL, url);
                startActivity(intent);
            }
        }
        return loadInPlace;
    }

    private void openLoginWithReferer(String url) {
        if (url.contains("refererurl=")) {
            // Everything after the last "refererurl=" up to the end of the string is kept,
            // including any later parameters. For example "…&refererurl=a%2Fb" gives "a/b" after
            // UTF-8 decoding. If decoding throws, the undecoded text is kept.
            refererUrl = url.substring(url.lastIndexOf("refererurl=") + "refererurl=".length());
            try {
                refererUrl = URLDecoder.decode(refererUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            refererUrl = null;
        }
        // Login always starts with request code 1, even when refererUrl is null.
        // handleActivityResult then loads nothing.
        startActivityForResult(new Intent(getActivity(), Login2.class), 1);
    }

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isConnected(getActivity())) {
                // The offline view must be hidden first, because initData returns early while it
                // is showing.
                unConnectView.hideOffline();
                initData();
                handler.postDelayed(showWebViewRunnable, 1500);
            }
        }
    };

    Runnable showWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            webView.setVisibility(View.VISIBLE);
        }
    };
}
