/*
 * Builds file paths for new recordings. getSaveDir first creates the directory named by
 * StoragePaths.voiceDir if it is missing, and newFileName joins that directory with a timestamped
 * name.
 */
package com.calderio.mkh.audioupload;

import android.annotation.SuppressLint;

import com.calderio.mkh.common.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioFileHelper {

    /**
     * The pattern goes down to milliseconds, so names taken within the same second still differ.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss-SSS");

    public static File getSaveDir() {
        File targetFile = new File(StoragePaths.voiceDir);
        if (!targetFile.exists())
            targetFile.mkdirs();
        return targetFile;
    }

    public static String newFileName() {
        String fileName = dateFormat.format(new Date());
        return getSaveDir() + File.separator + "video_" + fileName
                + ".mp4";
    }
}
