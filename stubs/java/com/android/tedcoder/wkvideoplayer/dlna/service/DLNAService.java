/*
 * Stand-in for wkvideoplayer's DLNA discovery service — NOT the real library.
 * DLNA devices are not rebuilt here: the service only logs start and stop.
 */
package com.android.tedcoder.wkvideoplayer.dlna.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DLNAService extends Service {
	private static final String TAG = "DLNAService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "stand-in started: no DLNA discovery");
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "stand-in stopped");
		super.onDestroy();
	}
}
