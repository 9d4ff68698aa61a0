/*
 * Plays one local video in an embedded player view: the path arrives in the "fileurl" extra,
 * initViews wraps it as the single entry of a playlist and hands it to the player, and a callback
 * handles leaving, orientation toggling and playback errors. handleIntentExtras must run before
 * initViews, since the playlist is built from videoPath. A DLNA service is started when the views
 * are set up and stopped in onDestroy. Orientation changes resize the player and switch the window
 * between full-screen and normal flags.
 */
package com.calderio.mkh.videoupload;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService;
import com.android.tedcoder.wkvideoplayer.model.VideoUrl;
import com.android.tedcoder.wkvideoplayer.view.MediaController;
import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.calderio.lihaoku.R;
import com.calderio.lihaoku.base.BaseActivity;

import java.util.ArrayList;

public class VideoPlayerActivity extends BaseActivity {
	private SuperVideoPlayer videoPlayer;
	private String videoPath;
	
	private SuperVideoPlayer.b_2 playCallback = new SuperVideoPlayer.b_2() {
		@Override
		public void a() {
			// 返回键
			videoPlayer.b();
			// Orientation is put back to portrait before finish(), the same order the error
			// handler d() uses.
			restoreOrientation();
			finish();
		}

		@Override
		public void b() {
			// 全屏切换
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				videoPlayer.setPageType(MediaController.b_2.SHRINK);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				videoPlayer.setPageType(MediaController.b_2.EXPAND);
			}
		}

		@Override
		public void c() {
		}

		@Override
		public void d() {
			videoPlayer.b();
			restoreOrientation();
			// The error toast comes after the orientation reset and before the activity finishes.
			Toast.makeText(VideoPlayerActivity.this, getResources().getString(R.string.toast_video_play_error), Toast.LENGTH_SHORT).show();
			finish();
		}
	};
	
	/**
	 * Acts only when landscape was requested, so a portrait or unspecified request is left as it
	 * is.
	 */
	private void restoreOrientation() {
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoPlayer.setPageType(MediaController.b_2.SHRINK);
		}
	}
	
	/**
	 * Paired with stopDlnaService in onDestroy, so the service runs for as long as this activity
	 * exists.
	 */
	private void startDlnaService() {
		// DLNA功能，需要开启服务。
		com.android.tedcoder.wkvideoplayer.dlna.a.a_2.a().b();
		startService(new Intent(getApplicationContext(), DLNAService.class));
	}
	
	private void stopDlnaService() {
		stopService(new Intent(getApplicationContext(), DLNAService.class));
	}

	@Override
	protected void handleIntentExtras(Bundle extras) {
		videoPath = extras.getString("fileurl");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_videoplayer;
	}

	@Override
	protected void initViews() {
		videoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
		videoPlayer.setVideoPlayCallback(playCallback);
		startDlnaService();
		
		videoPlayer.setAutoHideController(true);
		
		// The player takes a list of models; here it gets one model holding one VideoUrl built
		// from videoPath.
		ArrayList<com.android.tedcoder.wkvideoplayer.model.a_2> list = new ArrayList<com.android.tedcoder.wkvideoplayer.model.a_2>();
		com.android.tedcoder.wkvideoplayer.model.a_2 model = new com.android.tedcoder.wkvideoplayer.model.a_2();
		
		VideoUrl videoUrl = new VideoUrl();
        videoUrl.a(videoPath);
        videoUrl.a(true);
        
        ArrayList<VideoUrl> videoUrls = new ArrayList<VideoUrl>();
        videoUrls.add(videoUrl);
        model.a(videoUrls);
        list.add(model);
        videoPlayer.a(list);
	}

	@Override
	protected void initData() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (videoPlayer != null) {
			// In landscape the full-screen flag is set and the decor view redrawn so the new flags
			// take effect, then the player is sized from the helper's two measurements.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().getDecorView().invalidate();
				
				float width = com.android.tedcoder.wkvideoplayer.a.a_2.b(this);
				float height = com.android.tedcoder.wkvideoplayer.a.a_2.a(this);
				
				videoPlayer.getLayoutParams().height = (int) height;
				videoPlayer.getLayoutParams().width = (int) width;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				WindowManager.LayoutParams attr = getWindow().getAttributes();
				// Clears only the full-screen bit with AND-NOT, keeping every other window flag as
				// it was.
				attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attr);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				
				float width = com.android.tedcoder.wkvideoplayer.a.a_2.b(this);
				// Portrait keeps the same width call, but the height comes from the two-argument
				// helper call with 200 instead of the one-argument call used in landscape.
				float height = com.android.tedcoder.wkvideoplayer.a.a_2.a(this, 200.0F);
				
				videoPlayer.getLayoutParams().height = (int) height;
				videoPlayer.getLayoutParams().width = (int) width;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopDlnaService();
	}
}
