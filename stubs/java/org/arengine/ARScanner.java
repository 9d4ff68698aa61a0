/*
 * Reports names passed to recognize on the main looper, and a stop before delivery drops them.
 */
package org.arengine;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * 替身(stand-in)：AR识别引擎。真实引擎用相机和跟踪器识别礼品卡，这里不重建相机与引擎：
 * 识别到的目标名由测试或运行通过 recognize(name) 交给它，它再在主线程报告给监听者。
 */
public class ARScanner {
	private static ARScanner instance;
	private TargetListener listener;

	public static synchronized ARScanner getInstance() {
		if (instance == null) {
			instance = new ARScanner();
		}
		return instance;
	}

	/**
	 * 开始扫描；preview 是相机画面所在的容器(替身不画任何东西)
	 */
	public void start(ViewGroup preview, TargetListener listener) {
		this.listener = listener;
	}

	public void stop() {
		listener = null;
	}

	/**
	 * 识别到一个目标
	 */
	public void recognize(final String targetName) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onTargetFound(targetName);
				}
			}
		});
	}

	public interface TargetListener {
		void onTargetFound(String targetName);
	}
}
