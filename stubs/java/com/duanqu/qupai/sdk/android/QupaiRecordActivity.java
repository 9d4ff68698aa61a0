/*
 * Stand-in for the Qupai SDK's camera record page — NOT the real SDK.
 * The camera is a device not rebuilt here: this page only says so and
 * returns RESULT_CANCELED when the user goes back. No layout resources.
 */
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class QupaiRecordActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setPadding(32, 32, 32, 32);
		text.setText("视频录制页是替身（stand-in），没有可用的摄像头，无法录制。\n"
				+ "Qupai recorder stand-in: no camera is available. Press back to return.");
		setContentView(text);
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
