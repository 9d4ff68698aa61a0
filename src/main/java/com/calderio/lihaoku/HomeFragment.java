/*
 * The home screen: a web page in a WebView, an arc menu of shortcuts and a title bar whose left
 * icon reports to a StatusListener. bindViews looks up every view that initViews and initData use,
 * so it must run before them. initData loads the page built by UrlSigner.buildUrl, or shows the
 * offline view when there is no network. Every link click goes through shouldInterceptUrl. It can
 * reload this page with a rebuilt URL, report a status code to the callback, or open CyhtWebView.
 * Arc menu item 1 needs a login first: it starts Login2 with request code 1, and
 * handleActivityResult opens ARActivity once the login succeeds.
 */
package com.calderio.lihaoku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calderio.lihaoku.base.BaseFragment;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.base.StatusListener;
import com.calderio.lihaoku.util.NetworkUtils;
import com.calderio.lihaoku.util.UrlSigner;
import com.calderio.lihaoku.view.ArcMenu;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.lihaoku.view.UnConnectView;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.common.DisplayUtils;

/**
 * 首页视图
 */
public class HomeFragment extends BaseFragment implements View.OnTouchListener {
    /**
     * HomeFragment关于webview的内容开始
     **/
    private WebView webView;
    private UnConnectView unConnectView;
    private LoadingDialog loadingView;
    private SwipeRefreshLayout refreshLayout;

    private ArcMenu arcMenu;
    private Biaotilan1 titleBar;
    /**
     * Used only to delay showing the WebView after a successful retry.
     */
    private Handler handler = new Handler();
    /**
     * May be null until setCallback is called, so every use is guarded. The values sent are 1, 2
     * and 3 from link routing, and 2 from the title bar icon.
     */
    private StatusListener callback;

    @Override
    protected int getLayoutId() {
        return R.layout.index;
    }

    @Override
    protected void onVisible() {
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initViews() {
        // The client set next has to replace the default one so that link clicks reach
        // shouldInterceptUrl rather than navigating directly.
        UrlSigner.setupWebView(webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        // onTouch returns false, so the WebView still receives the touch after the menu is closed.
        webView.setOnTouchListener(this);
    }

    @Override
    protected void initData() {
        // When offline, nothing is loaded and the page stays hidden. Loading is left to
        // retryClickListener, which the offline view calls.
        if (!NetworkUtils.isConnected(getActivity())) {
            webView.setVisibility(View.INVISIBLE);
            unConnectView.showOffline(retryClickListener);
            return;
        }
        String url = UrlSigner.buildUrl("");
        webView.loadUrl(url);
    }

    @Override
    protected void onInvisible() {
        arcMenu.closeMenu();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results return here, before the base class sees them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request code 1 comes from the login started by arc menu item 1, so a successful
            // login goes on to the AR screen.
            case 1:
                startActivity(new Intent(getActivity(), ARActivity.class));
                break;
            default:
                break;
        }
        super.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void bindViews(View view) {
        /**标题栏*/
        titleBar = (Biaotilan1) view.findViewById(R.id.cyht_webview_biaotilan);
        titleBar.setTitleStyle(getResources().getString(R.string.app_name), DisplayUtils.pxToSp(getActivity(),
                        getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
                getResources().getColor(R.color.cyht_title_text_color));
        // A tap on the left icon only reports status 2 to the callback, if one is set.
        titleBar.setLeftIcon(R.drawable.index_menu_selector, 49, 39, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onStatusChanged(2);
                }
            }
        });
        webView = (WebView) view.findViewById(R.id.cyht_webview);
        arcMenu = (ArcMenu) view.findViewById(R.id.id_menu);
        unConnectView = (UnConnectView) view.findViewById(R.id.loading);
        loadingView = new LoadingDialog(getActivity());
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.cyht_swipe);
        // The spinner this starts is stopped in onPageStarted once the reload begins.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        initArcMenu();
    }


    private void initArcMenu() {
        arcMenu.setOnMenuItemClickListener(new ArcMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Item 3 opens NFCActivity, item 2 opens CyhtWebView with an empty URL extra, and
                // item 1 opens the AR screen. Any other position does nothing.
                if (pos == 3) {
                    Intent intent = new Intent(getActivity(), NFCActivity.class);
                    startActivity(intent);
                } else if (pos == 2) {
                    Intent intent = new Intent(getActivity(), CyhtWebView.class);
                    intent.putExtra(CyhtWebView.EXTRA_URL, "");
                    startActivity(intent);
                } else if (pos == 1) {
                    // 未登录时先登录
                    if (TextUtils.isEmpty(SessionConfig.sessionId)) {
                        Intent intent = new Intent(getActivity(), Login2.class);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(getActivity(), ARActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the WebView closes the menu.
        arcMenu.closeMenu();
        return false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // The null checks let this run even if bindViews never assigned the fields.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
        }
        if (loadingView != null) {
            loadingView.dismiss();
        }
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in every case means the WebView never navigates by itself. The page
            // changes only when shouldInterceptUrl returns true, and then it loads the URL rebuilt
            // by UrlSigner.buildUrl.
            if (shouldInterceptUrl(url)) {
                view.loadUrl(UrlSigner.buildUrl(url));
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 显示Loading
            loadingView.show();
            /**刷新动画*/
            if (refreshLayout.isRefreshing()) {
                // The pull-to-refresh spinner is stopped once the page starts, so only the loading
                // dialog shows progress.
                refreshLayout.setRefreshing(false);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 隐藏Loading
            loadingView.dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时由默认处理取消加载
            super.onReceivedSslError(view, handler, error);
        }
    };

    /**
     * 链接拦截
     */
    private boolean shouldInterceptUrl(String url) {
        // The branches are tested in order and the first match wins. Only the first one returns
        // true, which tells the caller to load the URL here. The next three report 1, 2 or 3 to
        // the callback, and any other URL opens CyhtWebView, so this page stays as it is.
        if (url.contains("") || url.equals("")) {
            return true;
        } else if (url.contains("")) {
            if (callback != null) {
                callback.onStatusChanged(1);
            }
        } else if (url.contains("")) {
            if (callback != null) {
                callback.onStatusChanged(2);
            }
        } else if (url.contains("")) {
            if (callback != null) {
                callback.onStatusChanged(3);
            }
        } else {
            Intent intent = new Intent(getActivity(), CyhtWebView.class);
            intent.putExtra(CyhtWebView.EXTRA_URL, url);
            startActivity(intent);
        }
        return false;
    }

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the device is still offline, the click does nothing. Otherwise the page starts
            // loading while the WebView is still invisible, and showWebViewRunnable reveals it
            // 1500 ms later.
            if (NetworkUtils.isConnected(getActivity())) {
                webView.loadUrl(UrlSigner.buildUrl(""));
                unConnectView.hideOffline();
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
