/*
 * Stand-in for the Qupai SDK's QupaiService — NOT the real SDK.
 * Opens the stand-in record page (no camera) and deletes the draft files
 * named in a record result.
 */
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class QupaiService {
	QupaiService() {
	}

	public void showRecordPage(Activity activity, int requestCode, boolean hasUserDraft) {
		// 替身没有草稿列表，hasUserDraft 不起作用
		activity.startActivityForResult(new Intent(activity, QupaiRecordActivity.class), requestCode);
	}

	/** 删除结果里的视频文件和缩略图文件 */
	public void deleteDraft(Context context, Intent data) {
		if (data == null) {
			return;
		}
		Bundle result = data.getBundleExtra("qupai.edit.result");
		if (result == null) {
			return;
		}
		deleteFile(result.getString("path"));
		String[] thumbnails = result.getStringArray("thumbnail");
		if (thumbnails != null) {
			for (String thumbnail : thumbnails) {
				deleteFile(thumbnail);
			}
		}
	}

	private static void deleteFile(String path) {
		if (path != null && path.length() > 0) {
			new File(path).delete();
		}
	}
}
