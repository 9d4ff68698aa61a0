/*
 * Robolectric tests for the My page (MainActivity page 4) with a signed-in user: profile fields
 * and order badges, an expired session, offline retry, the entries that open CyhtWebView on user
 * addresses, logout, and the avatar flow from the choice dialog through crop, upload and display.
 * There is also a test of ClipImageActivity without a session. External storage is marked mounted
 * before each test. openMy, text, waitName and badges read views by id, and png writes a solid red
 * image into the cache directory and returns its file Uri, which is fed to the picker result and
 * to ClipImageActivity. avatarChange signs in through LoginTest.platformLogin.
 */
package com.calderio.lihaoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.tencent.qq.QQ;

import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.view.NoScroolViewPager;
import com.calderio.lihaoku.view.UnConnectView;
import com.calderio.mkh.addtouxiang.ClipImageActivity;
import com.calderio.mkh.common.PrefsUtils;
import com.calderio.mkh.common.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 5: the My centre's profile, entries, logout and avatar change, against the stand-in. */
@RunWith(ShopRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCenterTest {
	/**
	 * The application context is used for prefs, connectivity and the cache directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void mount() {
		// Marks external storage as mounted before each test; the avatar tests read the cropped
		// file from StoragePaths.iconDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** MainActivity (session restored from the saved data), then the My tab. */
	static MainActivity openMy() {
		// openMy performs no login itself, so the tab shows whatever session was saved beforehand,
		// for example by Shop.signIn.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup menu = main.findViewById(R.id.myinfo_bottommenu1);
		((ViewGroup) menu.getChildAt(4)).getChildAt(0).performClick();
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitName(Activity a, String name) {
		Shop.waitFor(() -> name.equals(text(a, R.id.my_tv_name)));
	}

	/**
	 * The order matches order statuses 1 to 6, as the my_order_layout_* entries in
	 * entriesOpenUserPages show.
	 */
	static final int[] BADGES = {R.id.my_order_tv_payment, R.id.my_order_tv_originality, R.id.my_order_tv_card,
			R.id.my_order_tv_delivery, R.id.my_order_tv_receive, R.id.my_order_tv_evaluate};

	/** Each badge's text, or "-" when hidden. */
	static String[] badges(Activity a) {
		// The array length 6 must match BADGES.
		String[] out = new String[6];
		for (int i = 0; i < 6; i++) {
			// Hidden badges read as "-", so one array comparison checks both the shown values and
			// which badges are hidden.
			out[i] = a.findViewById(BADGES[i]).getVisibility() == View.VISIBLE ? text(a, BADGES[i]) : "-";
		}
		return out;
	}

	/** A PNG of the given size, written to a file and handed as a file Uri. */
	Uri png(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The image is solid red so red() can test the centre pixel after cropping; putting the
		// size in the file name keeps different sizes from overwriting each other.
		b.eraseColor(Color.RED);
		File f = new File(app.getCacheDir(), "pick" + w + "x" + h + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	@Test
	public void profileFromServer() {
		String session = Shop.signIn();
		MainActivity main = openMy();
		waitName(main, "gift");
		assertEquals("普通会员", text(main, R.id.my_tv_identity));
		assertEquals("3", text(main, R.id.my_tv_order));
		assertEquals("2", text(main, R.id.my_tv_collection));
		assertEquals("1", text(main, R.id.my_tv_evaluate));
		assertEquals("¥12.50", text(main, R.id.my_tv_balance));
		assertEquals("1", text(main, R.id.my_tv_red_packet));
		assertEquals("100", text(main, R.id.my_tv_point));
		// shown only above 0: originality, delivery and receive are 0
		assertArrayEquals(new String[] {"2", "-", "1", "-", "-", "1"}, badges(main));
		// The session from signIn must be kept unchanged, and the phone number from the profile
		// must be saved.
		assertEquals(session, SessionConfig.sessionId);
		assertEquals("13800138000", PrefsUtils.getString(main, "tel", null));
	}

	@Test
	public void expiredSessionLogsOut() {
		// An expired session is saved together with a username and the "yindaoshow" flag, so the
		// test can check which keys expiry clears.
		PrefsUtils.putString(app, "sessionid", "expired0000");
		PrefsUtils.putString(app, "username", "gift");
		PrefsUtils.putBoolean(app, "yindaoshow", true);
		MainActivity main = openMy();
		String expire = main.getString(R.string.toast_sessionid_expire);
		Shop.waitFor(() -> expire.equals(Shop.toast()));
		// Expiry sets the static session to an empty string, not null, removes the saved session
		// and username, keeps "yindaoshow", and starts Login2.
		assertEquals("", SessionConfig.sessionId);
		assertNull(PrefsUtils.getString(app, "sessionid", null));
		assertNull(PrefsUtils.getString(app, "username", null));
		assertTrue(PrefsUtils.getBoolean(app, "yindaoshow", false));
		assertEquals(Login2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineThenReconnect() {
		Shop.signIn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored before the retry.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = openMy();
		NoScroolViewPager pager = main.findViewById(R.id.viewpager);
		UnConnectView offline = ((FragmentPagerAdapter) pager.getAdapter()).getItem(4).getView().findViewById(R.id.loading);
		assertTrue(offline.isOfflineShown());
		// The name stays empty because no profile was loaded while offline.
		assertEquals("", text(main, R.id.my_tv_name));
		shadowOf(cm).setActiveNetworkInfo(net);
		// After reconnecting, a retry hides the offline view and the profile loads.
		offline.performClick();
		assertFalse(offline.isOfflineShown());
		waitName(main, "gift");
	}

	@Test
	public void entriesOpenUserPages() {
		Shop.signIn();
		MainActivity main = openMy();
		waitName(main, "gift");
		// The entries alternate a view id name and its expected address suffix; for example, o + 1
		// gives "user.php?act=order_list&status=1".
		String u = "user.php?act=", c = "user_chuangyi.php?act=", o = u + "order_list&status=";
		String[] entries = {"my_btn_set", u + "setting", "my_layout_order", u + "order_list",
				"my_tv_more_order", u + "order_list", "my_layout_collection", u + "collection_list",
				"my_layout_collections", u + "collection_list", "my_layout_evaluate", u + "my_comment",
				"my_layout_evaluates", u + "my_comment", "my_layout_balance", u + "account_detail",
				"my_tv_more_wallet", u + "account_detail", "my_layout_red_packet", u + "bonus",
				"my_layout_red_packets", u + "bonus", "my_layout_photo", c + "photo", "my_layout_voice", c + "audio",
				"my_layout_video", c + "video", "my_layout_ar", c + "ar", "my_layout_address", u + "address_list",
				"my_layout_message", u + "message_list", "my_order_layout_payment", o + 1,
				"my_order_layout_originality", o + 2, "my_order_layout_card", o + 3,
				"my_order_layout_delivery", o + 4, "my_order_layout_receive", o + 5,
				"my_order_layout_evaluate", o + 6};
		for (int i = 0; i < entries.length; i += 2) {
			// getIdentifier resolves the id name at run time; a name missing from the resources
			// gives 0, findViewById returns null, and performClick throws NullPointerException.
			main.findViewById(main.getResources().getIdentifier(entries[i], "id", main.getPackageName())).performClick();
			Intent in = shadowOf(main).getNextStartedActivity();
			// The id name is the assertion message, so a failure shows which entry broke.
			assertEquals(entries[i], CyhtWebView.class.getName(), in.getComponent().getClassName());
			assertEquals("http://www.shop.example/mobile/" + entries[i + 1], in.getStringExtra(CyhtWebView.EXTRA_URL));
		}
	}

	@Test
	public void logoutClearsDataOpensLogin() {
		Shop.signIn();
		PrefsUtils.putBoolean(app, "yindaoshow", true);
		MainActivity main = openMy();
		waitName(main, "gift");
		main.findViewById(R.id.my_layout_logout).performClick();
		// Logout sets the session to an empty string and removes all five user keys, but keeps
		// "yindaoshow".
		assertEquals("", SessionConfig.sessionId);
		for (String key : new String[] {"userid", "username", "tel", "touxiang", "sessionid"}) {
			assertNull(key, PrefsUtils.getString(app, key, null));
		}
		assertTrue(PrefsUtils.getBoolean(app, "yindaoshow", false));
		Intent second = shadowOf(main).getNextStartedActivity(); // the latest first
		Intent first = shadowOf(main).getNextStartedActivity();
		// Login2 is started first, then a CyhtWebView for the logout address.
		assertEquals(Login2.class.getName(), first.getComponent().getClassName());
		assertEquals(CyhtWebView.class.getName(), second.getComponent().getClassName());
		assertEquals("http://www.shop.example/mobile/user.php?act=logout", second.getStringExtra(CyhtWebView.EXTRA_URL));
	}

	/** A new (QQ) user has no avatar and every badge at 0; camera or gallery, crop, upload, show. */
	@Test
	public void avatarChange() throws Exception {
		// The nanoTime-based nick serves as both open id and nick, so each run signs in as a new
		// QQ user.
		String nick = "avatar" + System.nanoTime();
		LoginTest.platformLogin(R.id.login2_btn_qq, QQ.NAME, nick, nick);
		MainActivity main = openMy();
		waitName(main, nick);
		assertEquals("", PrefsUtils.getString(app, "touxiang", null));
		// A new user has an empty avatar and all six badges hidden.
		assertArrayEquals(new String[] {"-", "-", "-", "-", "-", "-"}, badges(main));
		ImageView avatar = main.findViewById(R.id.my_iv_avatar);

		avatar.performClick();
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"拍照", "从相册选择"}, dialog.getItems());
		// Item 0 starts a camera capture that carries an output Uri for the photo.
		dialog.clickOnItem(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		avatar.performClick();
		// Item 1 starts a chooser; returning an image Uri from it opens ClipImageActivity with
		// that same Uri as data.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		Uri image = png(40, 20);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		IntentForResult clip = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ClipImageActivity.class.getName(), clip.intent.getComponent().getClassName());
		assertEquals(image, clip.intent.getData());

		ClipImageActivity act = Robolectric.buildActivity(ClipImageActivity.class, clip.intent).setup().get();
		Bitmap shownPick = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.clipimage_iv)).getDrawable()).getBitmap();
		// The 40 x 20 picture is shown at its full width of 40.
		assertEquals(40, shownPick.getWidth());
		// OK crops and uploads; the result's "path" must start with "/data/touxiang/", and the
		// saved file is square on the shorter side, so 40 x 20 gives 20 x 20.
		act.findViewById(R.id.clipimage_btn_ok).performClick();
		Shop.waitFor(act::isFinishing);
		assertTrue(Shop.finishedOk(act));
		Intent result = shadowOf(act).getResultIntent();
		String path = result.getStringExtra("path");
		assertTrue(path, path.startsWith("/data/touxiang/"));
		byte[] png = Files.readAllBytes(Paths.get(StoragePaths.iconDir + "touxiang.png"));
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(20, saved.getWidth());
		assertEquals(20, saved.getHeight());

		// MyCenterFragment loads the new avatar from the shop's address plus the path
		shadowOf(main).receiveResult(clip.intent, Activity.RESULT_OK, result);
		// The new avatar is not shown at once; it appears only after loading, so the check first
		// sees false and then waits for true.
		assertFalse(red(avatar));
		Shop.waitFor(() -> red(avatar));

		// the stand-in now gives the avatar with the profile
		ImageView again = openMy().findViewById(R.id.my_iv_avatar);
		// The profile now returns "touxiang" as the shop address followed by the upload path, and
		// the saved pref must match it.
		Shop.waitFor(() -> red(again) && ("http://www.shop.example" + path).equals(PrefsUtils.getString(app, "touxiang", null)));
	}

	/** The avatar shows the uploaded square red picture. */
	static boolean red(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// The avatar must be square with a red centre pixel; for a 20 x 20 image the pixel checked
		// is (10, 10).
		return b.getWidth() == b.getHeight() && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED;
	}

	@Test
	public void avatarUploadRefusedWithoutSession() throws Exception {
		// Without a session the OK button is disabled during the attempt, then enabled again with
		// the expiry toast, and the activity stays open.
		SessionConfig.sessionId = null;
		Intent intent = new Intent(app, ClipImageActivity.class).setData(png(30, 30));
		ClipImageActivity act = Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
		View ok = act.findViewById(R.id.clipimage_btn_ok);
		ok.performClick();
		assertFalse(ok.isEnabled());
		Shop.waitFor(() -> Shop.toast() != null);
		assertEquals("登录已过期", Shop.toast());
		assertFalse(act.isFinishing());
		assertTrue(ok.isEnabled());
	}
}
