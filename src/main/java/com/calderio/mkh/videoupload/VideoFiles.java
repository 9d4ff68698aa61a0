/*
 * Builds storage paths for recorded videos: the directory from StoragePaths.videoDir is created on
 * demand, and each new file name embeds the current time down to milliseconds.
 */
package com.calderio.mkh.videoupload;

import android.annotation.SuppressLint;

import com.calderio.mkh.common.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoFiles {
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	
	public static File getVideoDir () {
        File dir = new File(StoragePaths.videoDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

	public static String newVideoPath() {
		String dateString = dateFormat.format(new Date());
        // The result has the form dir/video_timestamp.mp4, and the directory exists before the
        // path is returned.
        return getVideoDir() + File.separator + "video_" + dateString +".mp4";
    }
}
