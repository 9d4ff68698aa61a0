/*
 * Wraps one process-wide MediaPlayer behind static methods shared by every screen that plays
 * audio. play creates the player on first use, with an error handler and a prepared handler, or
 * resets the existing one. It then prepares synchronously and starts. pause and resume flip the
 * public paused flag, which callers read to choose between them, and release frees the player and
 * clears that state. The prepared listener is attached only when the player is created, so the
 * progress listener given to the first play after a release stays in use until the next release.
 */
package com.calderio.mkh.audioupload.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    private static MediaPlayer player;

    /**
     * Set only by pause, and cleared by resume and release. play leaves it unchanged.
     */
    public static boolean paused;

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public static void play(String url, MediaPlayer.OnCompletionListener listener, final ProgressListener progressListener) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resets the player after an error. Returning false makes MediaPlayer go on to
                    // call the completion listener.
                    player.reset();
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (progressListener != null) {
                        progressListener.onDurationReady(mp.getDuration());
                    }
                }
            });
        } else {
            // reset returns the existing player to its idle state, so the new data source can be
            // set.
            player.reset();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(listener);
            player.setDataSource(url);
            // prepare blocks on the caller's thread until the source is ready, including for
            // remote URLs.
            player.prepare();
            player.start();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // As after a playback error, the caller is told the clip has ended.
            if (listener != null) listener.onCompletion(player);
        }
    }

    public static void resume() {
        // Does nothing unless pause set the flag, so it only restarts a clip that pause stopped.
        if (player != null && paused) {
            player.start();
            paused = false;
        }
    }

    public static void release() {
        if (player != null) {
            player.release();
            // Cleared so the next play builds a new player with its listeners and starts unpaused.
            player = null;
            paused = false;
        }
    }

    public interface ProgressListener {
        public abstract void onDurationReady(int duration);
    }
}
