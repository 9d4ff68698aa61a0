/*
 * Static directory paths, built when the class loads from the root path returned by StorageUtils.
 * Each ends in a slash so file names can be appended directly. The class also holds a default id
 * and a 720x1280 design size.
 */
package com.calderio.mkh.common;

public class StoragePaths {

	public static String rootDir = StorageUtils.getRootPath();
	
	public static String appDir = rootDir.concat("/lihaoku/");
	
	/*
	 * 用户图像等资源目录
	 */
	public static String photoDir = appDir.concat("photo/");
	public static String iconDir = appDir.concat("icon/");
	public static String videoDir = appDir.concat("video/");
	public static String voiceDir = appDir.concat("voice/");
	
	public static String crashDir = appDir.concat("crash/");
	public static String cacheDir = appDir.concat("cache/");
	
	public static String defaultId = "0";
	
	public static int designWidth = 720;
	public static int designHeight = 1280;
	
}
