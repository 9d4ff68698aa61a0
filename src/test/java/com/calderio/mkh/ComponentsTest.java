/*
 * Tests the shared widgets on a bare Activity. It covers CYHTInput's types, checks and input
 * watchers; CYHTSelect's wheel sheet; BaseListView paging against a local HTTP server;
 * CircleImageView's clipping; BitmapUtils' sample sizes; and BitmapLoader's caching. add() puts
 * each view into the content and idles the looper so it is laid out before use. serve() starts a
 * JDK HttpServer on a free local port whose handlers record requests in hits, and tearDown stops
 * it.
 */
package com.calderio.mkh;

import static android.text.InputType.*;
import static com.calderio.mkh.cyhtinput.CYHTInput.InputType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calderio.lihaoku.Shop;
import com.calderio.lihaoku.ShopRunner;
import com.calderio.mkh.common.*;
import com.calderio.mkh.cyhtinput.CYHTInput;
import com.calderio.mkh.cyhtselect.CYHTSelect;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ShopRunner.class)
public class ComponentsTest {
	/**
	 * The values of MATCH_PARENT and WRAP_CONTENT, passed as sizes to add().
	 */
	static final int M = -1, W = -2;
	Activity act;
	HttpServer server;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	List<String> hits = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	static void idle() {
		// One second of looper time, so delayed posts such as a wheel's settling scroll also run,
		// not just work already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	<T extends View> T add(T v, int w, int h) {
		act.addContentView(v, new ViewGroup.LayoutParams(w, h));
		idle();
		return v;
	}

	String serve(HttpHandler h) throws Exception {
		// Port 0 lets the system pick a free port, read back for the returned address, which ends
		// in "/" so tests append paths to it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", h);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	CYHTInput input(CYHTInput.InputType t) {
		CYHTInput in = add(new CYHTInput(act), M, W);
		in.setType(t);
		return in;
	}

	static EditText et(CYHTInput in) {
		// The tests depend on the EditText being child 1 of the widget.
		return (EditText) in.getChildAt(1);
	}

	static void type(EditText e, int at, String s) {
		e.setSelection(at);
		// Characters go in one at a time at the caret, so the type's text watcher sees each
		// keystroke as typing would produce it.
		for (char c : s.toCharArray()) e.getText().insert(e.getSelectionStart(), "" + c);
	}

	boolean ok(CYHTInput.InputType t, String s) {
		CYHTInput in = input(t);
		in.setText(s);
		return in.validate();
	}

	/** Each InputType sets its input class and variation, single line and length limit (5000: the platform's). */
	@Test
	public void inputTypes() {
		int t = TYPE_CLASS_TEXT, n = TYPE_CLASS_NUMBER;
		// Each row gives the type, the expected class and variation bits, whether the field is
		// single line, and the length limit; 5000 means no LengthFilter is set. PHONE is capped at
		// 11 and IDCARD at 18.
		Object[][] c = { { TEXT, t, false, 5000 }, { PHONE, TYPE_CLASS_PHONE, true, 11 }, { MAIL, t | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true, 5000 },
				{ NUMBER, n, false, 5000 }, { IDCARD, t, true, 18 }, { PASSWORD, t | TYPE_TEXT_VARIATION_PASSWORD, true, 5000 },
				{ MONEY, n | TYPE_NUMBER_FLAG_DECIMAL, true, 5000 }, { BANKCARD, n, true, 5000 } };
		for (Object[] k : c) {
			EditText e = et(input((CYHTInput.InputType) k[0]));
			String s = k[0] + "";
			// Masking keeps only class, variation and the decimal flag, so other flags the widget
			// sets cannot fail the comparison.
			assertEquals(s, k[1], e.getInputType() & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION | TYPE_NUMBER_FLAG_DECIMAL));
			assertEquals(s, k[2], e.isSingleLine());
			InputFilter[] f = e.getFilters();
			assertEquals(s, k[3], f.length == 0 ? 5000 : ((InputFilter.LengthFilter) f[0]).getMax());
		}
	}

	/** validate() on empty input toasts the error hint, else the hint, else the default text; setEmpty(true) passes; no hint reads as "". */
	@Test
	public void validateEmpty() {
		CYHTInput c = input(PHONE);
		// With no hint the input reports "" rather than null, and with no hint or error hint the
		// toast falls back to the widget's default text.
		assertEquals("", c.getHint());
		assertFalse(c.validate());
		assertEquals("请在文本框中输入内容", Shop.toast());
		// The count is saved to show that an input allowed to be empty toasts nothing.
		int shown = ShadowToast.shownToastCount();
		c.setEmpty(true);
		assertTrue(c.validate());
		assertEquals(shown, ShadowToast.shownToastCount());
		CYHTInput a = input(TEXT);
		a.setErrorHint("必填");
		a.setHint("提示");
		assertFalse(a.validate());
		assertEquals("必填", Shop.toast());
		CYHTInput b = input(TEXT);
		b.setHint("请输入姓名");
		// Spaces alone count as empty, and afterwards getText() is "", so they are removed.
		b.setText("   ");
		assertFalse(b.validate());
		assertEquals("请输入姓名", Shop.toast());
		assertEquals("", b.getText());
	}

	/** PHONE, MAIL and IDCARD check their text on validate(); other types pass any text. */
	@Test
	public void validateFormats() {
		assertTrue(ok(PHONE, "13812345678") && ok(PHONE, "15012345678") && ok(PHONE, "18512345678"));
		// 154 and 181 are rejected while 138, 150 and 185 pass, so the prefix is checked, not only
		// the length; ten digits or a comma also fail.
		assertFalse(ok(PHONE, "15412345678"));
		assertEquals("请输入正确的手机号", Shop.toast());
		assertFalse(ok(PHONE, "18112345678") || ok(PHONE, "1381234567") || ok(PHONE, "18,12345678"));
		assertTrue(ok(MAIL, "gift_1@shop.example.cn") && ok(MAIL, "gift.card+1@shop.example.cn"));
		assertFalse(ok(MAIL, "gift@shop"));
		assertEquals("请输入正确的邮件地址", Shop.toast());
		// Both the 18-character form ending in X and the 15-digit form pass; 16 digits fail.
		assertTrue(ok(IDCARD, "11010119900101123X") && ok(IDCARD, "110101900101123"));
		assertFalse(ok(IDCARD, "1101019001011234"));
		assertEquals("请输入正确的身份证号", Shop.toast());
		assertTrue(ok(TEXT, "x") && ok(NUMBER, "1"));
	}

	/** MONEY keeps two decimals, turns a leading "." into "0." and allows only "." after a leading "0". */
	@Test
	public void moneyWatcher() {
		EditText e = et(input(MONEY));
		// "12.345" typed key by key ends as "12.34": the third decimal is dropped when it arrives.
		type(e, 0, "12.345");
		assertEquals("12.34", e.getText().toString());
		e.setText("");
		// A lone "." becomes "0." with the caret after it, at 2.
		type(e, 0, ".");
		assertEquals("0.", e.getText().toString());
		assertEquals(2, e.getSelectionEnd());
		e.setText("");
		// After a leading "0" a "5" is refused, leaving "0"; ".5" typed after that zero then gives
		// "0.5".
		type(e, 0, "05");
		assertEquals("0", e.getText().toString());
		type(e, 1, ".5");
		assertEquals("0.5", e.getText().toString());
	}

	/** BANKCARD puts a space after every four digits and keeps the caret after the typed digit. */
	@Test
	public void bankCardWatcher() {
		EditText e = et(input(BANKCARD));
		// Nine digits become "1234 5678 9" with the caret at the end, 11, because two spaces were
		// added.
		type(e, 0, "123456789");
		assertEquals("1234 5678 9", e.getText().toString());
		assertEquals(11, e.getSelectionEnd());
		// Inserting "0" at index 2 regroups to "1203 4567 89", and the caret stays just after the
		// new digit, at 3.
		type(e, 2, "0");
		assertEquals("1203 4567 89", e.getText().toString());
		assertEquals(3, e.getSelectionEnd());
	}

	CYHTSelect select(String... items) {
		CYHTSelect s = new CYHTSelect(act, null);
		s.setContent(Arrays.asList(items));
		return add(s, M, W);
	}

	static ViewGroup sheet(Dialog d) {
		// The sheet is the first child of the dialog's content frame; its child 0 is the button
		// row, whose child 1 is Done, and its child 1 holds the wheel.
		return (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A tap opens the wheel sheet; a scroll settles on a row; Done writes it and calls the finish listener. */
	@Test
	public void selectScrolledRow() {
		CYHTSelect s = select("北京", "上海", "广州");
		String[][] got = new String[1][];
		s.setOnFinishListener(r -> got[0] = r.clone());
		s.performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		WheelView w = (WheelView) ((ViewGroup) sheet(d).getChildAt(1)).getChildAt(1);
		int h = ((ViewGroup) w.getChildAt(0)).getChildAt(0).getHeight();
		// Exactly three rows high, so the scroll below is measured in row heights.
		assertEquals(3 * h, w.getHeight());
		// Scrolling 1.7 row heights and lifting the finger settles on the third item.
		w.scrollTo(0, h * 17 / 10);
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		assertEquals("广州", w.getSeletedItem());
		((ViewGroup) sheet(d).getChildAt(0)).getChildAt(1).performClick();
		idle();
		assertEquals("广州", s.getText());
		// clone() keeps the array as it was when the listener ran.
		assertArrayEquals(new String[] { "广州" }, got[0]);
		assertFalse(d.isShowing());
	}

	/** Done with no pick writes the first item; new content replaces the wheel; closing an empty select toasts the error hint unless empty is allowed. */
	@Test
	public void selectFirstAndEmpty() {
		CYHTSelect s = select("北京", "上海");
		s.performClick();
		// Closing without Done leaves the select empty, so its error hint is toasted.
		s.dismissDialog();
		idle();
		assertEquals("请选择", Shop.toast());
		int shown = ShadowToast.shownToastCount();
		s.setContent(Arrays.asList("深圳", "上海"));
		s.performClick();
		idle();
		ViewGroup sheet = sheet(ShadowDialog.getLatestDialog());
		// The wheel container still has two children, so the new content replaced the wheel
		// instead of adding one.
		assertEquals(2, ((ViewGroup) sheet.getChildAt(1)).getChildCount());
		((ViewGroup) sheet.getChildAt(0)).getChildAt(1).performClick();
		idle();
		// Done without any scrolling wrote the first item of the new content.
		assertEquals("深圳", s.getText());
		CYHTSelect t = select("a");
		t.setEmpty(true);
		t.performClick();
		t.dismissDialog();
		idle();
		// An empty select that allows empty closes without any toast.
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	/**
	 * Sets the url, adapter and parser fields BaseListView uses to load and show pages; each row
	 * shows "name" and keeps "nextPage" for the next request.
	 */
	static class Pages extends BaseListView {
		Pages(Activity a, String u) {
			super(a, null);
			url = u;
			adapter = new SimpleAdapter(a, data, android.R.layout.simple_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 });
			setAdapter(adapter);
			// Turns the JSON array into row maps; any parse error returns null instead of a
			// partial list.
			setParser(s -> {
				List<Map<String, Object>> l = new ArrayList<>();
				try {
					JSONArray j = new JSONArray(s);
					for (int i = 0; i < j.length(); i++) {
						JSONObject o = j.getJSONObject(i);
						// Copied into a HashMap because Map.of is immutable.
						l.add(new HashMap<>(Map.of("name", o.getString("name"), "nextPage", o.getString("nextPage"))));
					}
				} catch (Exception e) {
					return null;
				}
				return l;
			});
		}
	}

	static void drag(View v, int y0, int y1) {
		drag(v, y0, y1, MotionEvent.ACTION_UP);
	}

	/** A finger's drag that ends in the given action: a lift, or a cancel when a parent takes the gesture. */
	static void drag(View v, int y0, int y1, int end) {
		// Four events 500 ms apart at x 50: down at y0, a move to the midpoint, a move to y1, and
		// the end action at y1.
		int[] a = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, end };
		int[] y = { y0, (y0 + y1) / 2, y1, y1 };
		for (int i = 0; i < 4; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, i * 500, a[i], 50, y[i], 0));
		idle();
	}

	/** Scrolls the list as a finger does, to its end (1) or its top (-1). */
	static void scroll(ListView l, int dir) {
		// One scroll may not reach the end; idling lets new rows lay out before canScrollList is
		// asked again.
		while (l.canScrollList(dir)) {
			l.scrollListBy(dir * 1000);
			idle();
		}
	}

	/** A cancelled pull hides the header; a pull past the threshold loads page 1 from the caller's url, the end loads nextPage (once load-more is on) until an empty page, a pull reloads page 1, clicks report data and position; header and footer take no taps. */
	@Test
	public void listPages() throws Exception {
		String u = serve(x -> {
			// The page number is read from the request body, not the query; each hit is recorded
			// as path plus page, such as "/pages2".
			Matcher m = Pattern.compile("page=(-?\\d+)").matcher(new String(x.getRequestBody().readAllBytes()));
			m.find();
			String p = m.group(1);
			hits.add(x.getRequestURI().getPath() + p);
			JSONArray j = new JSONArray();
			// Pages 1 and 2 hold 20 rows each and page 3 none; page 1's rows point to page 2 and
			// all others to page 3.
			for (int i = 0; i < (p.equals("3") ? 0 : 20); i++) j.put(new JSONObject(Map.of("name", "p" + p + "-" + i, "nextPage", p.equals("1") ? "2" : "3")));
			byte[] b = j.toString().getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		Pages l = add(new Pages(act, u + "pages"), M, M);
		View header = l.getAdapter().getView(0, null, l);
		// The hidden header's top padding, which a cancelled pull must leave unchanged.
		int hidden = header.getPaddingTop();
		drag(l, 100, 150, MotionEvent.ACTION_CANCEL);
		assertEquals(hidden, header.getPaddingTop());
		// A 1200 px pull passes the refresh threshold and loads page 1: 20 rows plus header and
		// footer give 22.
		drag(l, 100, 1300);
		Shop.waitFor(() -> l.getCount() == 22);
		// With load-more off, a pull up at the end sends nothing, as the final hits list shows.
		l.setOnDropUpRefresh(false);
		scroll(l, 1);
		drag(l, 300, 200);
		l.setOnDropUpRefresh(true);
		drag(l, 300, 200);
		// Page 2 adds 20 rows, 42 in all.
		Shop.waitFor(() -> l.getCount() == 42);
		scroll(l, 1);
		drag(l, 300, 200);
		// Page 3 is empty, so after the third request the footer at position 41 is hidden with a
		// negative top padding.
		Shop.waitFor(() -> hits.size() == 3 && l.getAdapter().getView(41, null, l).getPaddingTop() < 0);
		scroll(l, 1);
		// After the empty page, another pull up at the end requests nothing more.
		drag(l, 300, 200);
		scroll(l, -1);
		drag(l, 100, 1300);
		Shop.waitFor(() -> l.getCount() == 22);
		// Four requests in this order; the pull from the top reloads page 1.
		assertEquals(List.of("/pages1", "/pages2", "/pages3", "/pages1"), hits);
		// Once the list is back to one page, positions 0 and 21 are the header and footer, and
		// neither is enabled.
		assertFalse(l.getAdapter().isEnabled(0) || l.getAdapter().isEnabled(21));
		Object[] got = new Object[2];
		l.setItemClickListener((d, p) -> {
			got[0] = d.get(p).get("name");
			got[1] = p;
		});
		// List position 3 reaches the listener as data index 2, "p1-2", because the header takes
		// position 0.
		l.performItemClick(null, 3, 0);
		assertArrayEquals(new Object[] { "p1-2", 2 }, got);
	}

	/** CircleImageView draws its image inside the circle only. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void circleImage() {
		// At 100 by 100 the pixel at (3,3) lies outside the inscribed circle and the centre lies
		// inside it.
		CircleImageView v = add(new CircleImageView(act), 100, 100);
		v.setImageDrawable(new ColorDrawable(Color.RED));
		idle();
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		assertEquals(0, Color.alpha(b.getPixel(3, 3)));
		assertEquals(Color.RED, b.getPixel(50, 50));
	}

	static Options size(int w, int h) {
		Options o = new Options();
		o.outWidth = w;
		o.outHeight = h;
		return o;
	}

	/** computeSampleSize and computeSampleSizeRounded (smaller ratio, 3-6 to 4, 7 to 8). */
	@Test
	public void sampleSizes() {
		assertEquals(1, BitmapUtils.computeSampleSize(null, 800));
		// Rows are width, height, target and expected result for computeSampleSize; null Options
		// gives 1.
		int[][] c = { { 700, 500, 800, 1 }, { 1600, 1600, 800, 2 }, { 2400, 800, 800, 3 }, { 1000, 500, 300, 2 } };
		for (int[] k : c) assertEquals(k[3], BitmapUtils.computeSampleSize(size(k[0], k[1]), k[2]));
		// Rows are width, height and expected result against 100 by 100: 200 by 400 gives ratios 2
		// and 4 and keeps 2, 300 and 600 give 4, 700 gives 8, and 900 stays 9.
		int[][] r = { { 90, 90, 1 }, { 200, 400, 2 }, { 300, 300, 4 }, { 600, 600, 4 }, { 700, 700, 8 }, { 900, 900, 9 } };
		for (int[] k : r) assertEquals(k[2], BitmapUtils.computeSampleSizeRounded(size(k[0], k[1]), 100, 100));
	}

	/** BitmapLoader decodes a photoDir file without a download; a download reaches the listener, the cache and photoDir. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapLoader() throws Exception {
		Bitmap src = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, png);
		String u = serve(x -> {
			hits.add(x.getRequestURI().getPath());
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		}) + "img/";
		// photoDir is used as a prefix with names appended directly; nanoTime keeps earlier runs'
		// files from matching.
		String n = "a" + System.nanoTime() + ".png", p = StoragePaths.photoDir;
		new File(p).mkdirs();
		Files.write(new File(p + n).toPath(), png.toByteArray());
		BitmapLoader bl = BitmapLoader.getInstance();
		ImageView iv = new ImageView(act);
		Bitmap[] got = new Bitmap[1];
		BitmapLoader.ImageLoadListener li = (v, b) -> got[0] = b;
		// A file already in photoDir under the address's last segment is decoded and returned at
		// once, with no request.
		assertEquals(Color.BLUE, bl.loadBitmap(iv, u + n, li).getPixel(1, 1));
		// An address with no file returns null and loads in the background; the listener then gets
		// the bitmap and the file is written to photoDir.
		assertNull(bl.loadBitmap(iv, u + "d" + n, li));
		Shop.waitFor(() -> got[0] != null && BitmapUtils.decodeFile(p + "d" + n) != null);
		assertEquals(Color.BLUE, got[0].getPixel(1, 1));
		assertEquals(Color.BLUE, BitmapUtils.decodeFile(p + "d" + n).getPixel(1, 1));
		// A third load returns the same Bitmap instance from memory, and hits shows a single
		// request in all.
		assertSame(got[0], bl.loadBitmap(iv, u + "d" + n, li));
		assertEquals(List.of("/img/d" + n), hits);
	}
}
