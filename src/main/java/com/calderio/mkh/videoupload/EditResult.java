/*
 * Wraps the bundle stored under the "qupai.edit.result" extra of a result intent and reads its
 * path, thumbnail array and duration entries.
 */
package com.calderio.mkh.videoupload;

import android.content.Intent;
import android.os.Bundle;

public class EditResult {
	public EditResult(Intent data) {
		bundle = data.getBundleExtra("qupai.edit.result");
	}

	private final Bundle bundle;

	public String getPath() {
		return bundle.getString("path");
	}

	public String[] getThumbnails() {
		return bundle.getStringArray("thumbnail");
	}

	public long getDuration() {
		return bundle.getLong("duration");
	}

}
