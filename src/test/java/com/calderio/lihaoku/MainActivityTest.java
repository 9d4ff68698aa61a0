/*
 * Robolectric tests for MainActivity's five-page shell: tab switching through the bottom menu, web
 * pages that append the session to their addresses, double-back exit, the update dialog, the
 * offline view with retry, Home's ArcMenu, and CyhtWebView. launch() builds the activity and
 * stores main and pager, which page, web and tab then read, so each test calls launch before those
 * helpers. The static SessionConfig.sessionId is reset to null before every test and set directly
 * where a signed-in state is needed, and network() replaces the active network seen by the
 * connectivity shadow.
 */
package com.calderio.lihaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.view.NoScroolViewPager;
import com.calderio.mkh.common.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(ShopRunner.class)
public class MainActivityTest {
	/**
	 * Set by launch(); the page, web and tab helpers read these two fields.
	 */
	private MainActivity main;
	private NoScroolViewPager pager;

	@Before
	public void signedOut() {
		// The static session survives the building of new activities, so it is cleared to keep
		// each test starting signed out.
		SessionConfig.sessionId = null;
	}

	private MainActivity launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager = main.findViewById(R.id.viewpager);
		return main;
	}

	private View page(int position) {
		// Asks the pager's adapter for the fragment at the position and returns that fragment's
		// root view, in which web and the offline tests look up views.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
	}

	private WebView web(int position) {
		return page(position).findViewById(R.id.cyht_webview);
	}

	/**
	 * Clicks the first child of the menu entry, then idles the main looper so work posted by the
	 * page switch runs before the assertions.
	 */
	private void tab(int position) {
		ViewGroup menu = main.findViewById(R.id.myinfo_bottommenu1);
		((ViewGroup) menu.getChildAt(position)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// On passes a connected Wi-Fi NetworkInfo; off passes null, which is how the app sees that
		// there is no network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The app's start: five pages under the bottom menu, Home loads its page. Also the README's start command. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		launch();
		assertNotNull(main.findViewById(R.id.myinfo_bottommenu1));
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		WebView home = main.findViewById(R.id.cyht_webview);
		// Before each test the session is cleared, so Home loads the bare mobile address with no
		// sessionid appended.
		assertEquals("http://www.shop.example/mobile/", shadowOf(home).getLastLoadedUrl());

		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Fragments without arguments print only their class name; the others also print their
			// "fragmenturl" argument.
			String url = f.getArguments() == null ? "" : " " + f.getArguments().getString("fragmenturl");
			System.out.println("page: " + f.getClass().getSimpleName() + url);
		}
		System.out.println("Home loaded: " + shadowOf(home).getLastLoadedUrl());
		View root = main.getWindow().getDecorView();
		// GraphicsMode NATIVE makes drawing the decor view produce real pixels, which are then
		// written as a full-quality PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; mkdirs creates target/screenshots when it
		// is missing.
		File png = new File("target/screenshots/main.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/** The saved session is restored; a tab shows its page; a web page loads its signed address when first shown; Home's left icon opens Category; a web link goes Home. */
	@Test
	public void tabsAndWebPages() {
		// The saved session "s1" is restored at launch, so signed addresses end in
		// "?sessionid=s1".
		PrefsUtils.putString(RuntimeEnvironment.getApplication(), "sessionid", "s1");
		launch();
		// Pages load lazily: Category has loaded nothing until its tab is first shown.
		assertEquals(null, shadowOf(web(2)).getLastLoadedUrl());
		tab(2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(((ViewGroup) ((ViewGroup) main.findViewById(R.id.myinfo_bottommenu1)).getChildAt(2)).getChildAt(0).isSelected());
		assertEquals("http://www.shop.example/mobile/catalog.php?sessionid=s1", shadowOf(web(2)).getLastLoadedUrl());
		tab(3);
		assertEquals("http://www.shop.example/mobile/flow.php?sessionid=s1", shadowOf(web(3)).getLastLoadedUrl());
		tab(0);
		((ViewGroup) page(0).findViewById(R.id.cyht_webview_biaotilan)).getChildAt(0).performClick();
		assertEquals(2, pager.getCurrentItem());
		// A true return means the app handled the link itself; a goods link sends the pager back
		// to Home, index 0.
		assertTrue(shadowOf(web(2)).getWebViewClient().shouldOverrideUrlLoading(web(2), "http://www.shop.example/mobile/goods.php?id=1"));
		assertEquals(0, pager.getCurrentItem());
	}

	/** Back once warns, twice within 2 s finishes (and exits the process). */
	@Test
	public void backTwiceExits() {
		launch();
		// The same ACTION_DOWN event is used for both presses; the first press only shows the
		// cyht_exit toast.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.cyht_exit), Shop.toast());
		assertTrue(!main.isFinishing());
		SecurityManager old = System.getSecurityManager();
		// The second press calls System.exit, so a manager whose checkExit throws turns the exit
		// into a SecurityException and keeps the test JVM alive; the empty checkPermission lets
		// every other check pass while it is installed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException e) {
			// The exit status passed must be 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The previous manager is restored even if the press does not throw, so later tests
			// run normally.
			System.setSecurityManager(old);
		}
		// isFinishing is true even though exit was blocked, which shows finish() ran before
		// System.exit.
		assertTrue(main.isFinishing());
	}

	/** The update check offers a newer version and opens its address; no dialog when up to date. */
	@Test
	public void updateCheck() throws Exception {
		launch();
		// The sleep gives the version check time to finish, and idle() delivers its result; with
		// the current version no dialog may appear.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		main.finish();
		// Setting the installed versionName to "0.9" makes the server's version newer, and
		// relaunching repeats the check.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		launch();
		Shop.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example/download/lihaoku.apk", view.getDataString());
	}

	/** Home offline shows UnConnectView, retry loads once connected; pull to refresh reloads; links load built; a web tab's retry loads its signed address. */
	@Test
	public void homeOfflineRetryRefreshAndLinks() throws Exception {
		// The network is turned off before launch, so Home shows the offline view, hides the
		// WebView and loads nothing.
		network(false);
		launch();
		View offline = page(0).findViewById(R.id.loading);
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals(View.INVISIBLE, web(0).getVisibility());
		assertEquals(null, shadowOf(web(0)).getLastLoadedUrl());
		// A retry while still offline keeps the offline view shown.
		offline.performClick();
		assertEquals(View.VISIBLE, offline.getVisibility());
		network(true);
		// After reconnecting, a retry hides the offline view and loads Home; the WebView becomes
		// visible only after 1500 ms of looper time.
		offline.performClick();
		assertEquals(View.GONE, offline.getVisibility());
		assertEquals("http://www.shop.example/mobile/", shadowOf(web(0)).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, web(0).getVisibility());

		// the pull gesture's end hands over to the layout's listener
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(page(0).findViewById(R.id.cyht_swipe))).onRefresh();
		// A refresh must trigger exactly one reload.
		assertEquals(1, shadowOf(web(0)).getReloadInvocations());

		assertTrue(shadowOf(web(0)).getWebViewClient().shouldOverrideUrlLoading(web(0), "goods.php?id=7"));
		assertEquals("http://www.shop.example/mobile/goods.php?id=7", shadowOf(web(0)).getLastLoadedUrl());

		// With a session set and the network off, Category's first showing hits the offline view,
		// and a retry after reconnecting loads its signed address.
		SessionConfig.sessionId = "s1";
		network(false);
		tab(2);
		offline = page(2).findViewById(R.id.loading);
		assertEquals(View.VISIBLE, offline.getVisibility());
		network(true);
		offline.performClick();
		assertEquals("http://www.shop.example/mobile/catalog.php?sessionid=s1", shadowOf(web(2)).getLastLoadedUrl());
	}

	/** ArcMenu: the first child toggles; item 1 logs in first then opens AR, items 2 and 3 open the web page and NFC; a touch on the page closes it. */
	@Test
	public void homeMenu() {
		launch();
		// Child 0 is the toggle, and children 1 to 3 are the menu items.
		ViewGroup menu = page(0).findViewById(R.id.id_menu);
		menu.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, menu.getChildAt(1).getVisibility());
		// A touch down on Home's WebView at (5, 5) closes the open menu.
		web(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, menu.getChildAt(1).getVisibility());

		ShadowActivity shadow = shadowOf(main);
		menu.getChildAt(0).performClick();
		// Without a session, item 1 closes the menu (item 3 is hidden) and starts Login2 for a
		// result; ARActivity opens only after RESULT_OK arrives.
		menu.getChildAt(1).performClick();
		assertEquals(View.GONE, menu.getChildAt(3).getVisibility());
		Intent login = shadow.peekNextStartedActivityForResult().intent;
		assertEquals(Login2.class.getName(), login.getComponent().getClassName());
		shadow.receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(ARActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// With session "s2" set, item 1 opens ARActivity directly, with no login step.
		SessionConfig.sessionId = "s2";
		menu.getChildAt(0).performClick();
		menu.getChildAt(1).performClick();
		assertEquals(ARActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		menu.getChildAt(0).performClick();
		menu.getChildAt(2).performClick();
		Intent web = shadow.getNextStartedActivity();
		assertEquals(CyhtWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("", web.getStringExtra(CyhtWebView.EXTRA_URL));
		menu.getChildAt(0).performClick();
		// Each item needs the toggle clicked first because the menu closes after every pick; item
		// 3 opens NFCActivity.
		menu.getChildAt(3).performClick();
		assertEquals(NFCActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	/** CyhtWebView shows the page in EXTRA_URL, its title, and closes on back. */
	@Test
	public void cyhtWebView() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyhtWebView.class)
				.putExtra(CyhtWebView.EXTRA_URL, "http://www.shop.example/mobile/article.php?id=3");
		CyhtWebView page = Robolectric.buildActivity(CyhtWebView.class, intent).setup().get();
		WebView web = page.findViewById(R.id.cyht_webview);
		assertEquals("http://www.shop.example/mobile/article.php?id=3", shadowOf(web).getLastLoadedUrl());
		// Feeding a title to the chrome client sets the title bar's second child, and the bar's
		// first child closes the page.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "文章");
		ViewGroup title = page.findViewById(R.id.cyht_webview_biaotilan);
		assertEquals("文章", ((android.widget.TextView) title.getChildAt(1)).getText().toString());
		title.getChildAt(0).performClick();
		assertTrue(page.isFinishing());
	}
}
