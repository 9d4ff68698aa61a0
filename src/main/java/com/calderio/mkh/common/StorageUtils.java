package com.calderio.mkh.common;

import android.os.Environment;

/**
 * 存储位置
 */
public class StorageUtils {

	/**
	 * 外部存储的根目录，结尾不带"/"
	 */
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
