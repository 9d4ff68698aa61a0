package com.calderio.mkh.videoupload;

/**
 * 视频上传配置
 *
 */
public class VideoUploadConfig {
	/**
	 * 水印图片大小
	 */
	public static float watermarkSize = 180;
	
	/**
	 * 水印图片边距
	 */
	public static float watermarkMargin = 8;
	
	/**
	 * 视频上传码率
	 */
	public static int bitrate = 2000000;
	
	/**
	 * 视频水印图片路径
	 */
	public static String watermarkPath = "assets://Qupai/watermark/lihaoku-logo.png";
}
