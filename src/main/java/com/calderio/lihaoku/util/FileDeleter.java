package com.calderio.lihaoku.util;

import android.text.TextUtils;

import java.io.File;

/**
 * 删除本地文件
 */
public class FileDeleter {

	/**
	 * 路径为空或文件不存在时什么也不做
	 */
	public static boolean delete(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.exists() && file.delete();
	}
}
