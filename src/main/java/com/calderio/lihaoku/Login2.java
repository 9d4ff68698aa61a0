/*
 * Signs the user in either with a username and password or through WeChat, QQ or Weibo
 * authorization via ShareSDK. On the password path, onClick validates both inputs, copies them
 * into the username and password fields, and loginWithPassword posts them. On the third-party
 * path, onClick stores a platform code in platformType, and authorizePlatform starts
 * authorization. The ShareSDK callbacks forward a message to handleMessage, which on success calls
 * fetchPlatformUser and then loginThirdParty. Both server replies are parsed into the shared
 * userInfo map, and a result of 1 leads to saveLoginAndFinish, which stores the session and
 * returns RESULT_OK to the caller.
 */
package com.calderio.lihaoku;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.response.LoginParser;
import com.calderio.lihaoku.util.UrlSigner;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.PrefsUtils;
import com.calderio.mkh.common.RequestTask;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.cyhtbutton.ButtonStyler;
import com.calderio.mkh.cyhtbutton.CYHTButton;
import com.calderio.mkh.cyhtinput.CYHTInput;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页
 */
public class Login2 extends BaseActivity implements Handler.Callback, View.OnClickListener, PlatformActionListener {
	private Biaotilan1 titleBar;
	private CYHTInput usernameInput;
	private CYHTInput passwordInput;
	private CYHTButton loginButton;
	private TextView forgetPasswordView;
	private TextView registerView;
	private Button qqButton;
	private Button weiboButton;
	private Button weixinButton;

	private LoadingDialog loadingDialog;
	/**
	 * Shared by both request methods, so each one clears it first and no keys from an earlier
	 * request ride along.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String username;
	private String password;
	/**
	 * Written by the onResult callbacks and read by saveLoginAndFinish, so it must hold a
	 * successful reply before that call.
	 */
	private Map<String, Object> userInfo;
	// 第三方登录平台类型:0-没有和第三方平台链接；1：微信，2：QQ，3：微博
	private int platformType = 0;

	/**
	 * 第三方平台登录
	 */
	private void loginThirdParty(final String openid, final String username, String headImgUrl) {
		params.clear();
		// Holds null while platformType is 0, since getPlatformTypeName only names codes 1 to 3.
		params.put("type", getPlatformTypeName());
		params.put("user_name", username);
		params.put("openid", openid);
		params.put("face", headImgUrl);
		new RequestTask(this, params, "https://www.shop.example/app/uc.php?act=oathlogin") {

			@Override
			protected void onResult(String result) {
				userInfo = LoginParser.getInstance().parse(result);
				// A null or empty parse result does nothing at all, and no toast is shown.
				if (userInfo != null && userInfo.size() > 0) {
					// Expects "result" as a numeric string: only 1 counts as success, and any
					// other number shows the server's "message" instead.
					if (1 == Integer.parseInt((String) userInfo.get("result"))) {
						saveLoginAndFinish();
					} else {
						String msg = (String) userInfo.get("message");
						Toast.makeText(Login2.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute("三方登录");
	}

	/**
	 * 授权第三方平台
	 */
	private void authorizePlatform() {
		// Shown here and dismissed in handleMessage once any authorization callback message has
		// been handled.
		loadingDialog.show();
		ShareSDK.initSDK(this);
		Platform platform = null;
		switch (platformType) {
		case 1:// 微信
			platform = ShareSDK.getPlatform(Wechat.NAME);
			break;
		case 2:// QQ
			platform = ShareSDK.getPlatform(QQ.NAME);
			break;
		case 3:// 微博
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		default:
			break;
		}
		// Dropping an account the SDK still holds as valid makes the user authorize afresh instead
		// of reusing the stored credentials.
		if (platform.isValid()) {
			platform.removeAccount();
		}
		platform.SSOSetting(false);
		// Routes the outcome to onComplete, onError or onCancel on this activity.
		platform.setPlatformActionListener(this);
		platform.authorize();
	}

	/**
	 * 登录
	 */
	private void loginWithPassword() {
		// 隐藏软键盘
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
		// Blocks repeated taps while the request runs; onResult enables the button again after
		// handling the reply.
		loginButton.setEnabled(false);

		params.clear();
		params.put("username", username);
		params.put("password", password);
		new RequestTask(this, params, "https://www.shop.example/app/uc.php?act=login", true) {

			@Override
			protected void onResult(String result) {
				userInfo = LoginParser.getInstance().parse(result);
				if (userInfo != null && userInfo.size() > 0) {
					if (1 == Integer.parseInt((String) userInfo.get("result"))) {
						// saveLoginAndFinish finishes the activity, so the re-enable below only
						// matters on failure.
						saveLoginAndFinish();
					} else {
						String msg = (String) userInfo.get("message");
						Toast.makeText(Login2.this, msg, Toast.LENGTH_SHORT).show();
					}
				}

				loginButton.setEnabled(true);
			}
		}.execute("快速登录");
	}

	/**
	 * 获取第三方平台用户信息
	 */
	private void fetchPlatformUser() {
		String openid = null;
		Platform platform = null;

		// After authorization, the platform's local store holds the user data. WeChat is keyed by
		// its "unionid" entry, while QQ and Weibo use the store's user id.
		switch (platformType) {
		case 1:// 微信
			platform = ShareSDK.getPlatform(Wechat.NAME);
			openid = platform.getDb().get("unionid");
			break;
		case 2:// QQ
			platform = ShareSDK.getPlatform(QQ.NAME);
			openid = platform.getDb().getUserId();
			break;
		case 3:// 微博
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			openid = platform.getDb().getUserId();

			break;
		default:
			break;
		}
		// The nickname and avatar also come from the platform store and are sent as "user_name"
		// and "face".
		loginThirdParty(openid, platform.getDb().getUserName(), platform.getDb().getUserIcon());

	}

	private String getPlatformTypeName() {
		// Maps 1 to "weixin", 2 to "qq" and 3 to "weibo"; any other code gives null.
		return platformType == 1 ? "weixin" : (platformType == 2 ? "qq" : (platformType == 3 ? "weibo" : null));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login2;
	}

	@Override
	protected void initViews() {
		titleBar = (Biaotilan1) findViewById(R.id.login2_biaotilan);
		usernameInput = (CYHTInput) findViewById(R.id.login2_ci_username);
		passwordInput = (CYHTInput) findViewById(R.id.login2_ci_password);
		loginButton = (CYHTButton) findViewById(R.id.login2_cb_login);
		forgetPasswordView = (TextView) findViewById(R.id.login2_tv_forget_password);
		registerView = (TextView) findViewById(R.id.login2_tv_register);
		qqButton = (Button) findViewById(R.id.login2_btn_qq);
		weiboButton = (Button) findViewById(R.id.login2_btn_weibo);
		weixinButton = (Button) findViewById(R.id.login2_btn_weixin);

		titleBar.setTitleStyle(getResources().getString(R.string.login_title),
				DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
				getResources().getColor(R.color.cyht_title_text_color));
		titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		usernameInput.setHint(getResources().getString(R.string.cyht_hint_input_username));
		usernameInput.setTextSize(DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
		usernameInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
		usernameInput.setSingleLine(true);
		usernameInput.setRadius(0);
		usernameInput.refreshBackground();

		passwordInput.setHint(getResources().getString(R.string.cyht_hint_input_password));
		passwordInput.setTextSize(DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_edit_content_size)));
		passwordInput.setTextColor(getResources().getColor(R.color.cyht_content_color));
		// The password type and error hint prepare this field for the validate call made in
		// onClick.
		passwordInput.setType(CYHTInput.InputType.PASSWORD);
		passwordInput.setErrorHint(getResources().getString(R.string.cyht_toast_hint_input_password));
		passwordInput.setRadius(0);
		passwordInput.refreshBackground();

		ButtonStyler.getInstance().configure(loginButton, getResources().getColor(R.color.button_red_color),
				getResources().getColor(R.color.button_red_press_color), getResources().getString(R.string.cyht_button_login),
				DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_button_text_size)),
				getResources().getColor(R.color.cyht_button_text_color), 5);

		// Created here because authorizePlatform, handleMessage and onDestroy all use it, so
		// initViews must run before them.
		loadingDialog = new LoadingDialog(this);
	}

	@Override
	protected void initData() {
		// All six views share onClick, which tells them apart by view id.
		loginButton.setOnClickListener(this);
		forgetPasswordView.setOnClickListener(this);
		registerView.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
		weixinButton.setOnClickListener(this);
	}

	/**
	 * Copies five reply fields into preferences under matching keys and sets the process-wide
	 * SessionConfig.sessionId. MainActivity checks that value before opening its account tab.
	 */
	public void saveLoginAndFinish() {
		String userid = (String) userInfo.get("userid");
		String username = (String) userInfo.get("username");
		String tel = (String) userInfo.get("tel");
		String touxiang = (String) userInfo.get("touxiang");
		String sessionId = (String) userInfo.get("sessionid");

		PrefsUtils.putString(this, "userid", userid);
		PrefsUtils.putString(this, "username", username);
		PrefsUtils.putString(this, "tel", tel);
		PrefsUtils.putString(this, "touxiang", touxiang);
		PrefsUtils.putString(this, "sessionid", sessionId);
		SessionConfig.sessionId = sessionId;
		// MainActivity waits for RESULT_OK on request code 17 to switch to its account page.
		setResult(Activity.RESULT_OK);
		finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login2_cb_login: // 登录
			// The && skips the password check when the username already fails.
			if (usernameInput.validate() && passwordInput.validate()) {
				username = usernameInput.getText();
				password = passwordInput.getText();
				loginWithPassword();
			}
			break;
		case R.id.login2_tv_register: // 注册
			// Request code 1 is matched in onActivityResult, where a successful registration also
			// closes this screen as logged in.
			startActivityForResult(new Intent(Login2.this, Zhuce1.class), 1);
			break;
		case R.id.login2_tv_forget_password: // 忘记密码
			Intent intent = new Intent(Login2.this, CyhtWebView.class);
			intent.putExtra(CyhtWebView.EXTRA_URL, UrlSigner.buildUrl("https://www.shop.example/mobile/findPwd.php"));
			startActivity(intent);
			break;
		case R.id.login2_btn_qq:
			// The code is stored before authorizePlatform because that method picks the platform
			// from it.
			platformType = 2;
			authorizePlatform();
			break;
		case R.id.login2_btn_weibo:
			platformType = 3;
			authorizePlatform();
			break;
		case R.id.login2_btn_weixin:
			platformType = 1;
			authorizePlatform();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			Toast.makeText(Login2.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
		}
			break;
		case 2:
			switch (msg.arg1) {
			case 1: {// 成功
				fetchPlatformUser();
			}
				break;
			case 2: {// 失败
				// Here obj is the Throwable from onError; it is matched by simple class name, so
				// only missing-client errors produce a toast and other errors pass silently.
				String expName = msg.obj.getClass().getSimpleName();
				if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)) {
					Toast.makeText(Login2.this, getResources().getString(R.string.ssdk_wechat_client_inavailable), Toast.LENGTH_SHORT).show();
				} else if ("GooglePlusClientNotExistException".equals(expName)) {
					Toast.makeText(Login2.this, getResources().getString(R.string.ssdk_google_plus_client_inavailable), Toast.LENGTH_SHORT).show();
				} else if ("QQClientNotExistException".equals(expName)) {
					Toast.makeText(Login2.this, getResources().getString(R.string.ssdk_qq_client_inavailable), Toast.LENGTH_SHORT).show();
				}
			}
				break;
			default:
				break;
			}
			break;
		case 3: {
			NotificationManager nm = (NotificationManager) msg.obj;
			if (nm != null) {
				nm.cancel(msg.arg1);
			}

		}
			break;
		default:
			break;

		}

		// Runs after every message, so the loading dialog closes on success, error or cancel
		// alike.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A successful registration is passed on to the caller as a successful login.
			if (requestCode == 1) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// The message is posted through UIHandler so that the dialog and toast work happens in
		// handleMessage rather than inside the SDK callback.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 3;
		msg.arg2 = platformType;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);

	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = 2;
		// arg1 1 sends handleMessage on to fetchPlatformUser.
		msg.arg1 = 1;
		msg.arg2 = platformType;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);

	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 2;
		msg.arg2 = platformType;
		// The throwable, not the platform, is sent so that handleMessage can match its class name.
		msg.obj = throwable;
		UIHandler.sendMessage(msg, this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the ShareSDK.initSDK call in authorizePlatform.
		ShareSDK.stopSDK(this);
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

}
