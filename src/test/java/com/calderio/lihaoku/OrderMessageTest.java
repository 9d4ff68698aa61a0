/*
 * Checks the path from an order's uploaded message to its player. order() uploads a small file
 * under a fresh order id. nfc() builds the tag intent that carries that id. played() waits for the
 * scanning screen to finish and returns the player intent it started. The NFC and AR tests feed
 * ids through these helpers, while the player tests start the audio and video activities directly
 * with registered media. setUp turns NFC on and collects every MediaPlayer shadow created, which
 * the player tests then read by creation order.
 */
package com.calderio.lihaoku;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService;
import com.calderio.mkh.audioupload.AudioPlayActivity;
import com.calderio.mkh.audioupload.media.AudioPlayer;
import com.calderio.mkh.common.MultipartUploader;
import com.calderio.mkh.videoupload.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.arengine.ARScanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(ShopRunner.class)
public class OrderMessageTest {
	/**
	 * Filled by the create listener in setUp in creation order, so index 0 is the first player a
	 * test makes and index 1 the next.
	 */
	final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// AudioPlayer is reached through static calls, so it is released before the create
		// listener is set; the players list then starts with this test's own player.
		AudioPlayer.release();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// Both the feature flag and the adapter's enabled state are set, because nfcMissingOrOff
		// shows the activity closes when either one is missing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** Uploads a message for the order as the app would (setup only); returns a fresh order id. */
	static String order(String kind, String file) throws IOException {
		// nanoTime makes each call's id new, so a message from an earlier run or test never
		// answers this lookup.
		String id = "OrderMessageTest" + System.nanoTime();
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), file);
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		Map<String, String> p = new HashMap<>();
		p.put("sessionid", Shop.signIn());
		p.put("orderid", id);
		// The upload needs a live session, so each call signs in first; kind picks the message
		// type, and the player addresses later show video under uploads/video and audio under
		// uploads/audio.
		String r = MultipartUploader.uploadMultipart("https://www.appserver.example/app/upload.php?act=" + kind, p, f);
		// The response text is the assertion message, so a refused upload shows what came back.
		assertTrue(r, r.contains("\"true\""));
		return id;
	}

	/** The NFC dispatch intent: an NDEF record holding the payload, or only the tag when null. */
	static Intent nfc(String payload) {
		Intent i = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		if (payload != null) {
			// With an empty type and id and TNF_UNKNOWN, the payload bytes are the only data the
			// activity can read from the record.
			NdefRecord r = new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0], new byte[0], payload.getBytes());
			i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(r) });
		}
		// Tag has no public constructor, so the hidden static createMockTag builds one from the id
		// bytes, one technology with its extras Bundle, and a final long argument of 0.
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] { 4, 0x1a, 0x2b, 0x3c }), ClassParameter.from(int[].class, new int[] { 1 }),
				ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }), ClassParameter.from(long.class, 0L));
		return i.putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	static Intent played(Activity a, Class<?> player) {
		// The lookup runs in the background and the activity finishes after starting a player, so
		// finishing marks that the start has happened.
		Shop.waitFor(a::isFinishing);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The class name shows which player the order's message type chose.
		assertEquals(player.getName(), i.getComponent().getClassName());
		return i;
	}

	/** NFC: the tag's order id is looked up; type 1 opens the video player, type 2 the audio one. */
	@Test
	public void nfcPlaysOrderMessage() throws Exception {
		// One order of each kind, so both player branches are reached through the same tag
		// handling.
		String v = order("video", "m.mp4"), a = order("audio", "m.amr");
		NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, nfc(v)).setup().get();
		// setup() runs through resume, and the adapter shadow must report this activity as the one
		// using foreground dispatch.
		assertSame(nfc, shadowOf(NfcAdapter.getDefaultAdapter(nfc)).getEnabledActivity());
		// A video message reaches its player as a full address, while the audio case below gets a
		// path under uploads.
		assertEquals("http://www.shop.example/uploads/video/" + v + "/m.mp4", played(nfc, VideoPlayerActivity.class).getStringExtra("fileurl"));
		nfc = Robolectric.buildActivity(NFCActivity.class, nfc(a)).setup().get();
		assertEquals("uploads/audio/" + a + "/m.amr", played(nfc, AudioPlayActivity.class).getStringExtra("fileurl"));
	}

	/** No NFC adapter, or NFC switched off: a toast and the screen closes. */
	@Test
	public void nfcMissingOrOff() {
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// Only create() is run; the checks show the activity has already finished there and shown
		// its toast.
		NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, nfc("1")).create().get();
		assertTrue(nfc.isFinishing());
		assertEquals(nfc.getString(R.string.no_nfc), Shop.toast());
		// The hardware flag is static shadow state, so it is switched back before the second case,
		// which keeps the adapter but turns NFC off.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
		nfc = Robolectric.buildActivity(NFCActivity.class, nfc("1")).create().get();
		assertTrue(nfc.isFinishing());
		assertEquals(nfc.getString(R.string.open_nfc), Shop.toast());
	}

	/** A bare tag's description is the order id (unknown: the server's message); a tag while open shows it. */
	@Test
	public void nfcTagWithoutNdef() {
		ActivityController<NFCActivity> c = Robolectric.buildActivity(NFCActivity.class, nfc(null)).setup();
		// Without an NDEF message the order id comes from the tag itself; this tag's lookup finds
		// no message, so the returned text is toasted and the screen stays open. The wait covers
		// the background lookup.
		Shop.waitFor(() -> "该订单还没有留言".equals(Shop.toast()));
		assertFalse(c.get().isFinishing());
		// A second tag arriving while the activity is open is delivered through newIntent.
		c.newIntent(nfc(null));
		// The id bytes given in nfc() are listed in reverse order in hex, and the last line names
		// the technology as NfcA.
		assertTrue(Shop.toast(), Shop.toast().startsWith("Tag ID (hex): 3c 2b 1a 04\n"));
		assertTrue(Shop.toast().endsWith("\nTechnologies: NfcA"));
	}

	/** AR: a recognised gift card plays its order's message as NFC does. */
	@Test
	public void arPlaysOrderMessage() throws Exception {
		String a = order("audio", "r.amr");
		ARActivity ar = Robolectric.buildActivity(ARActivity.class).setup().get();
		// recognize() hands the order id to ARActivity, which then looks it up and opens a player
		// like NFCActivity does.
		ARScanner.getInstance().recognize(a);
		assertEquals("uploads/audio/" + a + "/r.amr", played(ar, AudioPlayActivity.class).getStringExtra("fileurl"));
	}

	static int bg(View v) {
		// The drawable resource the background was created from, which tells the play and pause
		// selectors apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Audio play: name, length, pause and resume by button and by screen, completion, release while paused, next message, an unreadable one. */
	@Test
	public void audioPlay() {
		String url = "uploads/audio/o/clip.amr";
		// 2500 ms of media is registered under the full server address while the activity gets
		// only the relative path, so the activity must add the prefix for the player to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.appserver.example/" + url), new MediaInfo(2500, 0));
		ActivityController<AudioPlayActivity> c = Robolectric.buildActivity(AudioPlayActivity.class, new Intent().putExtra("fileurl", url)).setup();
		AudioPlayActivity a = c.get();
		assertEquals("clip.amr", ((TextView) a.findViewById(R.id.audioplay_tv_name)).getText().toString());
		Button b = a.findViewById(R.id.audioplay_btn_play);
		// The first tap creates and starts the player; idling lets the prepare and start callbacks
		// run before the state is read.
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer p = players.get(0);
		assertEquals(State.STARTED, p.getState());
		assertEquals(R.drawable.audioupload_pause_selector, bg(b));
		// The 2500 ms clip is shown as 3 seconds, so the length is not cut down to 2.
		assertEquals(a.getString(R.string.audio_play_time, "3\""), ((TextView) a.findViewById(R.id.audioplay_tv_second)).getText().toString());
		b.performClick();
		assertEquals(State.PAUSED, p.getState());
		assertEquals(R.drawable.audioupload_play_selector, bg(b));
		b.performClick();
		assertEquals(State.STARTED, p.getState());
		assertEquals(R.drawable.audioupload_pause_selector, bg(b));
		// Pausing the activity pauses playback and resuming starts it again, like the button does.
		c.pause();
		assertEquals(State.PAUSED, p.getState());
		c.resume();
		assertEquals(State.STARTED, p.getState());
		// Three seconds of looper time passes the 2.5 s end, so the completion callback runs and
		// the button goes back to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(State.PLAYBACK_COMPLETED, p.getState());
		assertEquals(R.drawable.audioupload_play_selector, bg(b));
		// After completion one tap plays again and the next pauses, leaving the player paused for
		// the release check.
		b.performClick();
		b.performClick();
		assertEquals(State.PAUSED, p.getState());
		// Tearing the activity down while paused releases the player to END.
		c.pause().stop().destroy();
		assertEquals(State.END, p.getState());
		// The next message, after one left paused, pauses on its first tap.
		b = Robolectric.buildActivity(AudioPlayActivity.class, new Intent().putExtra("fileurl", url)).setup().get().findViewById(R.id.audioplay_btn_play);
		b.performClick();
		b.performClick();
		assertEquals(State.PAUSED, players.get(1).getState());
		// An unreadable message ends at once, and its button shows play again.
		String bad = "uploads/audio/o/bad.amr";
		// The shadow throws this IOException when the data source is set, which makes the file
		// unreadable to the player.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://www.appserver.example/" + bad), new IOException("unreadable"));
		b = Robolectric.buildActivity(AudioPlayActivity.class, new Intent().putExtra("fileurl", bad)).setup().get().findViewById(R.id.audioplay_btn_play);
		b.performClick();
		assertEquals(R.drawable.audioupload_play_selector, bg(b));
	}

	/**
	 * With this flag findViewsWithText matches views whose text contains the string, ignoring
	 * case; the first match in tree order is taken, and get(0) throws when none is found.
	 */
	static Button button(View v, String text) {
		ArrayList<View> out = new ArrayList<>();
		v.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) out.get(0);
	}

	/** Video play: plays fileurl, full screen turns and sizes the player, back closes, DLNA runs meanwhile. */
	@Test
	public void videoPlay() {
		String url = "http://www.shop.example/uploads/video/o/m.mp4";
		// 5000 ms of media lets the player reach STARTED without completing during the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 0));
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("fileurl", url)).setup();
		VideoPlayerActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity starts the DLNA service when it opens; destroy is checked to stop it at the
		// end.
		assertEquals(DLNAService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		assertEquals(State.STARTED, players.get(0).getState());
		View v = a.findViewById(R.id.video_player_item_1);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// lp is read before the tap and checked after, so the player is sized by changing its
		// existing layout params.
		button(v, "全屏").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// The test sets the qualifiers and delivers configurationChange() itself, so the
		// activity's configuration handling runs with landscape values.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, lp.width);
		assertEquals(a.getResources().getDisplayMetrics().heightPixels, lp.height);
		button(v, "退出全屏").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Back in portrait the height is 200 dp rounded to pixels: at density 1.5 that is
		// (int)(300 + 0.5) = 300, at 2.0 it is 400.
		assertEquals((int) (200 * a.getResources().getDisplayMetrics().density + 0.5f), lp.height);
		// The back button finishes the activity and releases the player to END before the
		// lifecycle is torn down.
		button(v, "返回").performClick();
		assertTrue(a.isFinishing());
		assertEquals(State.END, players.get(0).getState());
		c.pause().stop().destroy();
		assertEquals(DLNAService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/** A play error shows toast_video_play_error and closes the player. */
	@Test
	public void videoPlayError() {
		String url = "http://www.shop.example/uploads/video/o/bad.mp4";
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
		// Only create() is run; the activity is already finishing after it, with the error toast
		// shown.
		VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("fileurl", url)).create().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.toast_video_play_error), Shop.toast());
	}
}
