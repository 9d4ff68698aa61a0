/*
 * Stand-in for wkvideoplayer's SuperVideoPlayer view — NOT the real library.
 * A plain player over android.media.MediaPlayer drawing into a SurfaceView,
 * with a small controller bar made in code ("返回" back, "全屏" full screen).
 */
package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.tedcoder.wkvideoplayer.model.VideoUrl;

import java.util.ArrayList;

public class SuperVideoPlayer extends RelativeLayout {
	/** 播放器回调 */
	public interface b_2 {
		/** 返回键 */
		void a();

		/** 全屏切换 */
		void b();

		/** 播放完成 */
		void c();

		/** 播放出错 */
		void d();
	}

	private static final long AUTO_HIDE_DELAY_MS = 3000;

	private SurfaceHolder surfaceHolder;
	private LinearLayout controllerBar;
	private Button fullScreenButton;
	private MediaPlayer player;
	private boolean prepared;
	private boolean autoHide;
	private b_2 callback;

	private final Runnable hideController = new Runnable() {
		@Override
		public void run() {
			controllerBar.setVisibility(View.GONE);
		}
	};

	public SuperVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setBackgroundColor(Color.BLACK);

		SurfaceView surfaceView = new SurfaceView(context);
		LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		surfaceParams.addRule(CENTER_IN_PARENT);
		addView(surfaceView, surfaceParams);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceHolder = holder;
				if (player != null) {
					player.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				surfaceHolder = null;
				if (player != null) {
					player.setDisplay(null);
				}
			}
		});

		controllerBar = new LinearLayout(context);
		controllerBar.setOrientation(LinearLayout.HORIZONTAL);
		controllerBar.setGravity(Gravity.CENTER_VERTICAL);
		controllerBar.setBackgroundColor(0x80000000);
		LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(controllerBar, barParams);

		Button backButton = new Button(context);
		backButton.setText("返回");
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.a();
				}
			}
		});
		controllerBar.addView(backButton);

		View spacer = new View(context);
		controllerBar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

		fullScreenButton = new Button(context);
		fullScreenButton.setText("全屏");
		fullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showController();
				if (callback != null) {
					callback.b();
				}
			}
		});
		controllerBar.addView(fullScreenButton);

		// 点击播放器显示控制栏
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showController();
			}
		});
	}

	public void setVideoPlayCallback(b_2 callback) {
		this.callback = callback;
	}

	public void setAutoHideController(boolean autoHide) {
		this.autoHide = autoHide;
		showController();
	}

	public void setPageType(MediaController.b_2 type) {
		boolean expanded = type == MediaController.b_2.EXPAND;
		fullScreenButton.setText(expanded ? "退出全屏" : "全屏");
		fullScreenButton.setSelected(expanded);
	}

	/** 加载第一个视频的第一个地址并开始播放 */
	public void a(ArrayList<com.android.tedcoder.wkvideoplayer.model.a_2> videos) {
		String url = null;
		if (videos != null && !videos.isEmpty() && videos.get(0) != null) {
			ArrayList<VideoUrl> urls = videos.get(0).getVideoUrls();
			if (urls != null && !urls.isEmpty() && urls.get(0) != null) {
				url = urls.get(0).getUrl();
			}
		}
		b();
		if (url == null || url.length() == 0) {
			notifyError();
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
				showController();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				showController();
				if (callback != null) {
					callback.c();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				notifyError();
				return true;
			}
		});
		try {
			if (surfaceHolder != null) {
				player.setDisplay(surfaceHolder);
			}
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			b();
			notifyError();
		}
	}

	/** 停止播放并释放 MediaPlayer */
	public void b() {
		removeCallbacks(hideController);
		MediaPlayer mp = player;
		player = null;
		if (mp == null) {
			return;
		}
		mp.setOnErrorListener(null);
		mp.setOnCompletionListener(null);
		mp.setOnPreparedListener(null);
		if (prepared) {
			try {
				mp.stop();
			} catch (IllegalStateException ignored) {
			}
		}
		prepared = false;
		mp.release();
	}

	private void showController() {
		controllerBar.setVisibility(View.VISIBLE);
		removeCallbacks(hideController);
		if (autoHide) {
			postDelayed(hideController, AUTO_HIDE_DELAY_MS);
		}
	}

	private void notifyError() {
		if (callback != null) {
			callback.d();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 页面关闭时也要释放播放器
		b();
		super.onDetachedFromWindow();
	}
}
