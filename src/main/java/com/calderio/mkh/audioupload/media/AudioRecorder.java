/*
 * Records microphone audio as AMR narrow-band into a fresh timestamped file, through one lazily
 * created shared instance. start builds and starts a new MediaRecorder and then notifies the
 * listener. stop ends and releases the recorder, and discard stops it and deletes the output file.
 * getVolumeLevel samples the peak amplitude while recording, to drive a level display.
 */
package com.calderio.mkh.audioupload.media;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import com.calderio.mkh.audioupload.AudioFileHelper;

import java.io.File;
import java.io.IOException;

@SuppressLint("InlinedApi")
public class AudioRecorder {

    private static AudioRecorder instance;
    private String outputPath;
    private MediaRecorder recorder;
    public RecordListener listener;
    /**
     * Set false at the top of start and true only after the recorder has started. stop reads it to
     * decide whether MediaRecorder.stop is called.
     */
    private boolean recording;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                // Checked again inside the lock, so two threads that both pass the first check
                // still create only one instance.
                if (instance == null) instance = new AudioRecorder();
            }
        }
        return instance;
    }

    public int getVolumeLevel(int baseLevel) {
        if (recording) {
            try {
                // getMaxAmplitude is at most 32767, so the result runs from 1 to baseLevel. With
                // baseLevel 10 and amplitude 16384 it gives 6.
                return baseLevel * (recorder.getMaxAmplitude()) / 32768 + 1;
            } catch (Exception e) {
                // Any failure while sampling falls back to the lowest level.
                return 1;
            }
        }
        return 1;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void start() {
        try {
            recording = false;
            // A new path is made for each recording. getOutputPath keeps returning it after stop
            // until discard clears it.
            outputPath = AudioFileHelper.newFileName();
            recorder = new MediaRecorder();
            recorder.setOutputFile(outputPath);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.start();
            recording = true;
            // The listener is told only after start succeeded, so a failed start sends no start
            // event.
            if (listener != null) listener.onRecordStart();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // On failure the recorder is released, and recording stays false.
            recorder.release();
        }
    }

    public void stop() {
        // A recorder whose prepare or start failed was never started and is already released;
        // releasing it again does nothing.
        if (recording) recorder.stop();
        recorder.release();
        recorder = null;
    }

    /**
     * Deletes the file only when a path is set, then clears the path so getOutputPath returns null
     * afterwards.
     */
    public void discard() {
        stop();
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
            outputPath = null;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    public interface RecordListener {

        public abstract void onRecordStart();
    }
}
