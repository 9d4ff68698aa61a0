/*
 * Robolectric tests for the sign-in screens: password login in Login2, QQ, Weibo and WeChat login,
 * the forgotten-password and register links, and Zhuce1's phone check, code countdown and
 * password-repeat check. Each test builds the activity with Robolectric, clicks views found by id,
 * and then checks three things: the toast text, whether the activity finished, and the values
 * saved through PrefsUtils. The saved "sessionid" pref and the static SessionConfig.sessionId are
 * the shared state most assertions read. MyCenterTest reuses the static helpers, including
 * platformLogin.
 */
package com.calderio.lihaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.view.NoScroolViewPager;
import com.calderio.mkh.common.PrefsUtils;
import com.calderio.mkh.cyhtinput.CYHTInput;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 3's sign-in jobs: password login, QQ / Weibo / WeChat, forgotten password, register. */
@RunWith(ShopRunner.class)
public class LoginTest {

	/**
	 * Reads the expected text from the app's own resources, so the assertions follow the strings
	 * the app shows.
	 */
	static String str(Activity a, int id) {
		return a.getString(id);
	}

	/**
	 * The view must be a CYHTInput; any other view type at this id makes the cast throw
	 * ClassCastException.
	 */
	static void type(Activity a, int id, String text) {
		((CYHTInput) a.findViewById(id)).setText(text);
	}

	static String pref(Activity a, String key) {
		// Passes null as the default, so a key that was never written reads as null, which the
		// assertNull checks rely on.
		return PrefsUtils.getString(a, key, null);
	}

	@Test
	public void emptyFieldShowsErrorHint() {
		// The first call leaves the username empty and the second leaves the password empty; each
		// must produce the hint for the field that is missing.
		Login2 login = Shop.login("", "gift123");
		assertEquals(str(login, R.string.cyht_hint_input_username), Shop.toast());
		login = Shop.login("gift", "");
		assertEquals(str(login, R.string.cyht_toast_hint_input_password), Shop.toast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		Login2 login = Shop.login("gift", "wrong");
		// The toast appears only after the login reply, so the comparison waits until some toast
		// exists.
		Shop.waitFor(() -> Shop.toast() != null);
		assertEquals("用户名或密码错误", Shop.toast());
		assertFalse(login.isFinishing());
		// A refused login must enable the login button again and must not save a session.
		assertTrue(login.findViewById(R.id.login2_cb_login).isEnabled());
		assertNull(pref(login, "sessionid"));
	}

	/** My tab without a session opens Login2 (request 17); a right password saves the login, then My shows. */
	@Test
	public void passwordLoginFromMyTab() {
		// No session is set, so a click on the fifth bottom-menu entry (index 4) must start Login2
		// for a result instead of showing My.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup menu = main.findViewById(R.id.myinfo_bottommenu1);
		((ViewGroup) menu.getChildAt(4)).getChildAt(0).performClick();
		// The clickable view is the first child of each menu entry; the intent and request code
		// recorded here are replayed to MainActivity at the end of the test.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Login2.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(17, started.requestCode);

		// The new Login2 is built from the intent MainActivity sent, so it sees the same extras.
		Login2 login = Robolectric.buildActivity(Login2.class, started.intent).setup().get();
		type(login, R.id.login2_ci_username, "gift");
		type(login, R.id.login2_ci_password, "gift123");
		login.findViewById(R.id.login2_cb_login).performClick();
		// Login2 finishes only after a successful login; Shop.finishedOk then checks the result it
		// set.
		Shop.waitFor(login::isFinishing);
		assertTrue(Shop.finishedOk(login));
		assertEquals("1", pref(login, "userid"));
		assertEquals("gift", pref(login, "username"));
		assertEquals("13800138000", pref(login, "tel"));
		// This user has no avatar, so "touxiang" is saved as an empty string rather than left
		// absent.
		assertEquals("", pref(login, "touxiang"));
		assertFalse(pref(login, "sessionid").isEmpty());
		// The saved session and the static SessionConfig.sessionId must match, because other
		// screens read the static value.
		assertEquals(pref(login, "sessionid"), SessionConfig.sessionId);

		// Delivering RESULT_OK for request 17 makes MainActivity show page 4 (My), whose name
		// field fills once the profile arrives.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		NoScroolViewPager pager = main.findViewById(R.id.viewpager);
		assertEquals(4, pager.getCurrentItem());
		TextView name = main.findViewById(R.id.my_tv_name);
		Shop.waitFor(() -> "gift".equals(name.getText().toString()));
	}

	/** Fills the platform's account through the stand-in's setters and signs in with its button. */
	static Login2 platformLogin(int button, String platform, String openid, String nick) {
		PlatformDb db = ShareSDK.getPlatform(platform).getDb();
		// WeChat identifies the account by "unionid", while QQ and Weibo use the user id; the
		// other field is set to null so a value left by an earlier test cannot leak in.
		db.putUserId(Wechat.NAME.equals(platform) ? null : openid);
		db.put("unionid", Wechat.NAME.equals(platform) ? openid : null);
		db.putUserName(nick);
		// An empty icon makes the saved "touxiang" empty, which MyCenterTest.avatarChange asserts
		// for a new QQ user.
		db.putUserIcon("");
		Login2 login = Robolectric.buildActivity(Login2.class).setup().get();
		login.findViewById(button).performClick();
		// The method returns only after a finish with RESULT_OK, so callers can read the saved
		// prefs straight away.
		Shop.waitFor(login::isFinishing);
		assertTrue(Shop.finishedOk(login));
		return login;
	}

	@Test
	public void qqWeiboWechatLogin() {
		// nanoTime keeps the ids apart from earlier runs; for example, n=42 gives open id "open42"
		// for every platform and nicks "nick420", "nick421" and "nick422".
		long n = System.nanoTime();
		int[] buttons = {R.id.login2_btn_qq, R.id.login2_btn_weibo, R.id.login2_btn_weixin};
		String[] names = {QQ.NAME, SinaWeibo.NAME, Wechat.NAME};
		for (int i = 0; i < 3; i++) {
			String nick = "nick" + n + i;
			Login2 login = platformLogin(buttons[i], names[i], "open" + n, nick);
			// The saved username must be this platform's nick, which shows that each login
			// overwrote the previous user's data.
			assertEquals(nick, pref(login, "username"));
			assertEquals(pref(login, "sessionid"), SessionConfig.sessionId);
		}
	}

	/** With no account the stand-in reports an error; Login2 shows it for QQ and WeChat. */
	@Test
	public void platformWithoutAccountShowsError() {
		// Clearing both id fields on QQ and WeChat leaves those two platforms with no account to
		// report.
		for (String p : new String[] {QQ.NAME, Wechat.NAME}) {
			ShareSDK.getPlatform(p).getDb().putUserId(null);
			ShareSDK.getPlatform(p).getDb().put("unionid", null);
		}
		Login2 login = Robolectric.buildActivity(Login2.class).setup().get();
		login.findViewById(R.id.login2_btn_qq).performClick();
		String qq = str(login, R.string.ssdk_qq_client_inavailable);
		// Each button's failure shows that platform's client-unavailable string; the QQ toast is
		// checked before the WeChat click so the two are not confused.
		Shop.waitFor(() -> qq.equals(Shop.toast()));
		login.findViewById(R.id.login2_btn_weixin).performClick();
		String wx = str(login, R.string.ssdk_wechat_client_inavailable);
		Shop.waitFor(() -> wx.equals(Shop.toast()));
		assertFalse(login.isFinishing());
		// The most recent dialog opened during the attempts must be closed again, and no session
		// may be saved.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(pref(login, "sessionid"));
	}

	@Test
	public void forgottenPasswordOpensFindPwd() {
		Login2 login = Robolectric.buildActivity(Login2.class).setup().get();
		login.findViewById(R.id.login2_tv_forget_password).performClick();
		// The forgotten-password link starts CyhtWebView as a plain activity, not for a result.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(CyhtWebView.class.getName(), intent.getComponent().getClassName());
		CyhtWebView web = Robolectric.buildActivity(CyhtWebView.class, intent).setup().get();
		WebView view = web.findViewById(R.id.cyht_webview);
		assertEquals("https://www.shop.example/mobile/findPwd.php", shadowOf(view).getLastLoadedUrl());

		// Register, unlike the forgotten-password link, is started for a result with request code
		// 1.
		login.findViewById(R.id.login2_tv_register).performClick();
		IntentForResult reg = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Zhuce1.class.getName(), reg.intent.getComponent().getClassName());
		assertEquals(1, reg.requestCode);
	}

	@Test
	public void registerPhoneCheck() {
		Zhuce1 reg = Robolectric.buildActivity(Zhuce1.class).setup().get();
		TextView code = reg.findViewById(R.id.zhaohuimima_get_verficationcode);
		String label = code.getText().toString();
		String hint = str(reg, R.string.cyht_toast_hint_input_phone);
		// An empty number and this 11-digit number are both refused with the same hint, so the
		// check is more than a length test; the button keeping its label and staying enabled shows
		// no countdown began.
		for (String phone : new String[] {"", "12345678901"}) {
			type(reg, R.id.zhaohuimima_phone, phone);
			code.performClick();
			assertEquals(hint, Shop.toast());
			assertTrue(code.isEnabled());
			assertEquals(label, code.getText().toString());
		}
	}

	/** A valid phone starts the 60 s countdown on the code button; its request (hidden address) reaches no server. */
	@Test
	public void registerCodeCountdown() {
		Zhuce1 reg = Robolectric.buildActivity(Zhuce1.class).setup().get();
		TextView code = reg.findViewById(R.id.zhaohuimima_get_verficationcode);
		type(reg, R.id.zhaohuimima_phone, "13800138000");
		code.performClick();
		// The button is disabled at the click itself, before the main looper runs any posted task.
		assertFalse(code.isEnabled());
		// idle() runs the first posted tick, which writes the 60-second label.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60秒后重新获取", code.getText().toString());
		// The label counts the seconds left: after 1 s it reads 59, and after 58 s more it reads 1
		// while the button is still disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒后重新获取", code.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		assertEquals("1秒后重新获取", code.getText().toString());
		assertFalse(code.isEnabled());
		// The 60th second ends the countdown, restores the request label and enables the button
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("重新获取验证码", code.getText().toString());
		assertTrue(code.isEnabled());
	}

	@Test
	public void registerPasswordRepeat() {
		Zhuce1 reg = Robolectric.buildActivity(Zhuce1.class).setup().get();
		type(reg, R.id.zhaohuimima_phone, "13800138000");
		type(reg, R.id.zhaohuimima_code, "1234");
		type(reg, R.id.zhaohuimima_password, "abc123");
		// The repeat differs from the password only in its last character.
		type(reg, R.id.zhaohuimima_rpw, "abc124");
		TextView submit = reg.findViewById(R.id.zhaohuimima_submit);
		submit.performClick();
		// A mismatch only shows the toast and leaves the submit button enabled.
		assertEquals(str(reg, R.string.passwrod_not_agreement), Shop.toast());
		assertTrue(submit.isEnabled());

		// matching: the register request carries the phone entered, goes to the hidden (empty) address, gets no answer,
		// so no toast, no saved login, and the button stays disabled (only an answer re-enables it)
		type(reg, R.id.zhaohuimima_rpw, "abc123");
		submit.performClick();
		assertFalse(submit.isEnabled());
		// requestParams is read by its field name through reflection, so renaming that field in
		// Zhuce1 breaks this assertion.
		assertEquals("13800138000", ((Map<?, ?>) ReflectionHelpers.getField(reg, "requestParams")).get("mobile"));
		Shop.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The single toast counted is the mismatch toast from the first click; the second click
		// adds none.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(reg.isFinishing());
		assertNull(pref(reg, "sessionid"));
	}
}
