/*
 * Tests recording and uploading order messages. The Mic shadow replaces MediaRecorder: it lets the
 * test set the level, makes start fail when busy, and throws when stop comes before start. hold()
 * and timeout() drive the record dialog to a recording or to its 60 s end and write CLIP at the
 * recorder's output path. Each test signs in and uses a fresh order id, and offline() routes
 * connections to a closed port. The video test takes a recording result directly, checks the copy,
 * thumbnail and upload, and ends with the AR screen opening the uploaded video.
 */
package com.calderio.mkh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.lihaoku.ARActivity;
import com.calderio.lihaoku.R;
import com.calderio.lihaoku.Shop;
import com.calderio.lihaoku.ShopRunner;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.mkh.audioupload.AudioUploadActivity;
import com.calderio.mkh.common.StoragePaths;
import com.calderio.mkh.audioupload.media.AudioPlayer;
import com.calderio.mkh.audioupload.media.AudioRecorder;
import com.calderio.mkh.videoupload.VideoPlayerActivity;
import com.calderio.mkh.videoupload.VideoUploadActivity;
import com.duanqu.qupai.sdk.android.QupaiRecordActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.arengine.ARScanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ShopRunner.class)
@Config(shadows = UploadTest.Mic.class)
public class UploadTest {
	/**
	 * Written as the recorded file; record() also compares the video copy with it byte for byte.
	 */
	static final byte[] CLIP = { 1, 2, 3, 4 };
	final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
	String order;

	/** The host's microphone: the level the test sets; busy fails start; stop before start throws, as on a phone. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Static so a test can set it while the app's recorder runs; getMaxAmplitude returns it.
		 */
		static int level;
		static boolean busy;
		/**
		 * The most recently created shadow, so tests can read the state of the recorder the app
		 * just made.
		 */
		static Mic last;

		public Mic() {
			last = this;
		}

		@Implementation
		protected int getMaxAmplitude() {
			return level;
		}

		@Implementation
		protected void start() {
			// Throwing before super.start() leaves the recorder unstarted, so the app's failure
			// path runs.
			if (busy) throw new IllegalStateException("microphone busy");
			super.start();
		}

		@Implementation
		protected void stop() {
			// Stop throws unless recording, so a stop issued after a failed start surfaces as an
			// exception.
			if (getState() != STATE_RECORDING) throw new IllegalStateException();
			super.stop();
		}
	}

	@Before
	public void setUp() {
		AudioPlayer.release();
		// busy is static, so it is cleared in case an earlier test left it set.
		Mic.busy = false;
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		order = "UploadTest" + System.nanoTime();
		// The session the upload code reads; tearDown clears it.
		SessionConfig.sessionId = Shop.signIn();
	}

	@After
	public void tearDown() {
		SessionConfig.sessionId = null;
	}

	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static void idle(int ms) {
		// Advances the looper clock by ms and runs every post that falls due; idle(0) runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int img(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	AudioUploadActivity audio() {
		return Robolectric.buildActivity(AudioUploadActivity.class, new Intent().putExtra("orderid", order)).setup().get();
	}

	/** Opens the record dialog and holds its button down until recording starts; the microphone writes the file. */
	static Dialog hold(AudioUploadActivity a) throws Exception {
		// The long click after the down event starts recording; idling lets the recorder start
		// before its output path is read.
		a.findViewById(R.id.audioupload_btn_record).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		View b = d.findViewById(R.id.audioupload_dialog_record);
		touch(b, MotionEvent.ACTION_DOWN);
		b.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the recording a file on disk, so the later keep and delete checks have something
		// to find.
		Files.write(new File(AudioRecorder.getInstance().getOutputPath()).toPath(), CLIP);
		return d;
	}

	/** Lets RecordDialog's own timer reach 60 s from 59.5 s, so the timeout comes quickly. */
	static String timeout(AudioUploadActivity a) throws Exception {
		hold(a);
		// elapsedSeconds is a private field of the activity's dialog; at 59.5, half a second of
		// its timer reaches the 60 s limit.
		ReflectionHelpers.setField(ReflectionHelpers.getField(a, "recordDialog"), "elapsedSeconds", 59.5f);
		// The seconds label turns visible once the timeout stops recording and keeps the clip.
		Shop.waitFor(() -> a.findViewById(R.id.audioupload_tv_second).getVisibility() == View.VISIBLE);
		return AudioRecorder.getInstance().getOutputPath();
	}

	/** Audio: hold to record with the volume image, release after 1 s keeps it, play and pause, upload. */
	@Test
	public void audioRecordPlayUpload() throws Exception {
		AudioUploadActivity a = audio();
		Dialog d = hold(a);
		String p = AudioRecorder.getInstance().getOutputPath();
		ImageView voice = d.findViewById(R.id.audioupload_dialog_voice);
		// At level 0 the volume image is recording10; at 32767, the highest 16-bit amplitude, it
		// becomes recording01.
		Mic.level = 0;
		Shop.waitFor(() -> img(voice) == R.drawable.audioupload_recording10);
		Mic.level = 32767;
		Object rd = ReflectionHelpers.getField(a, "recordDialog");
		// The wait also covers 1 s of recording, the least a clip needs to be kept.
		Shop.waitFor(() -> img(voice) == R.drawable.audioupload_recording01 && (float) ReflectionHelpers.getField(rd, "elapsedSeconds") >= 1f);
		touch(d.findViewById(R.id.audioupload_dialog_record), MotionEvent.ACTION_UP);
		assertFalse(d.isShowing());
		assertEquals("1\"", text(a, R.id.audioupload_tv_second));
		assertTrue(a.findViewById(R.id.audioupload_btn_upload).isEnabled());
		View play = a.findViewById(R.id.audioupload_btn_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		// The recorded path is registered as 1000 ms of media so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new MediaInfo(1000, 0));
		play.performClick();
		assertEquals(State.STARTED, players.get(0).getState());
		assertEquals(R.drawable.audioupload_pause_selector, bg(play));
		// Recording is disabled while the clip plays.
		assertFalse(a.findViewById(R.id.audioupload_btn_record).isEnabled());
		play.performClick();
		assertEquals(State.PAUSED, players.get(0).getState());
		assertEquals(R.drawable.audioupload_play_selector, bg(play));
		play.performClick();
		assertEquals(State.STARTED, players.get(0).getState());
		// A successful upload finishes the activity with RESULT_OK and deletes the local clip.
		a.findViewById(R.id.audioupload_btn_upload).performClick();
		Shop.waitFor(() -> Shop.finishedOk(a));
		assertFalse(new File(p).exists());
	}

	/** A busy microphone or a release under 1 s discards the clip; 60 s stops and keeps it; delete asks, then stops it and resets every control for the next take. */
	@Test
	public void audioShortTimeoutDelete() throws Exception {
		AudioUploadActivity a = audio();
		Mic.busy = true;
		Dialog d = hold(a);
		// With start failing, the recorder is already released before the finger lifts, and
		// lifting leaves it released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
		touch(d.findViewById(R.id.audioupload_dialog_record), MotionEvent.ACTION_UP);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
		Mic.busy = false;
		// 1.3 s lets the failed attempt's dialog close before the next hold.
		idle(1300);
		d = hold(a);
		String p = AudioRecorder.getInstance().getOutputPath();
		// A release under 1 s shows the no1 image, deletes the file and releases the recorder.
		touch(d.findViewById(R.id.audioupload_dialog_record), MotionEvent.ACTION_UP);
		ImageView voice = d.findViewById(R.id.audioupload_dialog_voice);
		assertEquals(R.drawable.audioupload_recording_no1, img(voice));
		assertFalse(new File(p).exists());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
		idle(1300);
		// The dialog closes after 1.3 s, and with no clip kept, play stays hidden.
		assertFalse(d.isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.audioupload_btn_play).getVisibility());
		Thread.sleep(300); // the dialog's 1.3 s in real time: the discarded clip's timer thread ends
		p = timeout(a);
		// The timeout shows 60" and the no2 image; the dialog stays for 1.3 s, then closes with
		// the file kept.
		assertEquals("60\"", text(a, R.id.audioupload_tv_second));
		assertEquals(R.drawable.audioupload_recording_no2, img(voice));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
		assertTrue(d.isShowing());
		idle(1300);
		assertFalse(d.isShowing());
		assertTrue(new File(p).exists());
		View play = a.findViewById(R.id.audioupload_btn_play);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new MediaInfo(60000, 0));
		// Playback is running so the delete can be seen to stop it.
		play.performClick();

		a.findViewById(R.id.audioupload_btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertTrue(new File(p).exists());
		// The file stays until the question is confirmed; then it is deleted, the player goes to
		// END and the controls return to their no-clip state.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(new File(p).exists());
		assertTrue(a.findViewById(R.id.audioupload_btn_record).isEnabled());
		assertEquals(R.drawable.audioupload_add_selector, bg(a.findViewById(R.id.audioupload_btn_record)));
		for (int id : new int[] { R.id.audioupload_btn_play, R.id.audioupload_tv_second, R.id.audioupload_btn_delete }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		assertFalse(a.findViewById(R.id.audioupload_btn_upload).isEnabled());
		assertEquals(State.END, players.get(0).getState());
		assertEquals(R.drawable.audioupload_play_selector, bg(play));
		// A take after delete plays with a new player, players.get(1).
		String q = timeout(a);
		idle(1300);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(q), new MediaInfo(60000, 0));
		play.performClick();
		assertEquals(State.STARTED, players.get(1).getState());
	}

	/** Runs the action with every connection refused (no network), waiting for the toast. */
	static void offline(Runnable action) throws Exception {
		ProxySelector old = ProxySelector.getDefault();
		int port;
		// Opening and closing a socket on port 0 yields a local port with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Every URI goes through an HTTP proxy on that closed port, so each connection is refused;
		// connectFailed ignores the failures.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) {
			}
		});
		try {
			action.run();
		} finally {
			// ProxySelector is JVM-wide, so the old one is put back even when the action fails.
			ProxySelector.setDefault(old);
		}
	}

	/** Upload refused by the server (no session): upload_failure; no answer: cyht_unconnect; the clip stays. */
	@Test
	public void audioUploadRefusedOrUnanswered() throws Exception {
		AudioUploadActivity a = audio();
		String p = timeout(a);
		View up = a.findViewById(R.id.audioupload_btn_upload);
		// The server does not accept "none" as a session, so the upload is refused with
		// upload_failure and the button is enabled again.
		SessionConfig.sessionId = "none";
		up.performClick();
		Shop.waitFor(() -> a.getString(R.string.upload_failure).equals(Shop.toast()));
		assertTrue(up.isEnabled());
		// The wait is inside the action, so the request runs while connections are refused.
		offline(() -> {
			up.performClick();
			Shop.waitFor(() -> a.getString(R.string.cyht_unconnect).equals(Shop.toast()));
		});
		assertTrue(up.isEnabled());
		assertFalse(a.isFinishing());
		// Neither failure finishes the activity or deletes the clip.
		assertTrue(new File(p).exists());
	}

	/** Records through the Qupai stand-in (request 16); checks the copy, its thumbnail and play; returns the copy. */
	static String record(VideoUploadActivity a) throws Exception {
		a.findViewById(R.id.videoupload_btn_record).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Request code 16 and the recording activity's class identify the recording start.
		assertEquals(16, r.requestCode);
		assertEquals(QupaiRecordActivity.class.getName(), r.intent.getComponent().getClassName());
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File v = new File(dir, "q.mp4"), t = new File(dir, "q.jpg");
		Files.write(v.toPath(), CLIP);
		// A 7 by 5 image saved as the thumbnail; the record button later shows a bitmap 7 wide, so
		// it was decoded from this file.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", t);
		Bundle b = new Bundle();
		b.putString("path", v.getPath());
		b.putStringArray("thumbnail", new String[] { t.getPath() });
		// The result bundle carries the video path and the thumbnail paths under the key the
		// activity reads.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("qupai.edit.result", b));
		a.findViewById(R.id.videoupload_btn_play).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		String copy = play.getStringExtra("fileurl");
		// The video is copied into videoDir rather than played in place, the copy's bytes equal
		// CLIP, and a .jpg thumbnail is written beside it.
		assertTrue(copy.startsWith(StoragePaths.videoDir));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(copy).toPath()));
		ImageView rec = a.findViewById(R.id.videoupload_btn_record);
		assertEquals(7, ((BitmapDrawable) rec.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(copy + ".jpg").exists());
		// While a clip is present the record button is disabled.
		assertFalse(rec.isEnabled());
		return copy;
	}

	/** Video: record, play, delete after asking, upload with the AR flag (refused without a session); AR then plays it. */
	@Test
	public void videoRecordDeleteUploadPlay() throws Exception {
		String sid = SessionConfig.sessionId;
		VideoUploadActivity a = Robolectric.buildActivity(VideoUploadActivity.class, new Intent().putExtra("orderid", order)).setup().get();
		String v = record(a);
		a.findViewById(R.id.videoupload_btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// A confirmed delete removes the copy and its thumbnail and returns the screen to its
		// state before recording.
		assertFalse(new File(v).exists() || new File(v + ".jpg").exists());
		assertTrue(a.findViewById(R.id.videoupload_btn_record).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.videoupload_btn_play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.videoupload_btn_delete).getVisibility());
		View up = a.findViewById(R.id.videoupload_btn_upload);
		assertFalse(up.isEnabled());

		v = record(a);
		((CheckBox) a.findViewById(R.id.videoupload_cb_ar)).setChecked(true);
		// With the AR box checked, a refused upload with a bad session comes first; the clip
		// stays, so the retry with the real session can upload it.
		SessionConfig.sessionId = "none";
		up.performClick();
		Shop.waitFor(() -> a.getString(R.string.upload_failure).equals(Shop.toast()));
		SessionConfig.sessionId = sid;
		up.performClick();
		Shop.waitFor(() -> Shop.finishedOk(a));
		// A successful upload deletes the local copy and its thumbnail.
		assertFalse(new File(v).exists() || new File(v + ".jpg").exists());

		ARActivity ar = Robolectric.buildActivity(ARActivity.class).setup().get();
		// Recognizing the order id makes ARActivity look it up and open the video player on the
		// uploaded file under the order's folder.
		ARScanner.getInstance().recognize(order);
		Shop.waitFor(ar::isFinishing);
		Intent i = shadowOf(ar).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://www.shop.example/uploads/video/" + order + "/" + new File(v).getName(), i.getStringExtra("fileurl"));
	}
}
