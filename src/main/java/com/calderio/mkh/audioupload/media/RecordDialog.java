/*
 * Shows a press-and-hold recording dialog. A long press starts AudioRecorder, whose start event
 * reaches the handler as message 272; the handler then shows the level icon and launches a timer
 * thread. That thread adds 0.1 s to elapsedSeconds every 100 ms and posts 273 ticks, which redraw
 * the level. Past maxDuration it posts 275, which stops the recorder, reports the clip and closes
 * the dialog 1.3 s later through 274. Lifting the finger ends the recording early: unstarted or
 * too-short clips are discarded, and others are reported through RecordCallback. Clearing the
 * recording flag is what ends the timer loop.
 */
package com.calderio.mkh.audioupload.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calderio.lihaoku.R;
import com.calderio.mkh.cyhtbutton.CYHTButton;

public class RecordDialog implements View.OnTouchListener,
        AudioRecorder.RecordListener {

    /**
     * Seconds. A release before this much time has passed discards the clip.
     */
    private int minDuration = 1;
    /**
     * Seconds. The timer loop runs until elapsedSeconds goes above this value, then sends 275.
     */
    private int maxDuration = 60;

    private volatile boolean recording;
    /**
     * Set by the long-click handler. A release without it only resets the button text, because no
     * recording was started.
     */
    private boolean longPressed;
    /**
     * Set to 2 on touch down and back to 1 by reset. A release reports the clip only while it is
     * 2.
     */
    private int state = 1;

    private Context context;
    private Dialog dialog;
    private View contentView;
    /**
     * Written by the timer thread and read on the main thread; reset and show set it back to 0.
     */
    private volatile float elapsedSeconds;
    private ImageView closeButton;
    private AudioRecorder recorder;
    private ImageView voiceImage;
    private CYHTButton recordButton;
    private RecordCallback callback;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 272: { // recording started
                    showVoiceIcon();
                    recording = true;
                    // A new timer thread is started for each recording. It ends when recording
                    // turns false or time runs out.
                    new Thread(timerTask).start();
                }
                break;
                case 273: { // timer tick
                    if (recording) {
                        // With a base of 10 the level runs from 1 to 10, which updateVoice maps to
                        // an image.
                        updateVoice(recorder.getVolumeLevel(10));
                    }
                }
                break;
                case 274: { // close the dialog
                    dismiss();
                }
                break;
                case 275: { // maximum duration reached
                    showTimeoutIcon();
                    recorder.stop();
                    // The float seconds are rounded before reporting, so 60.1 reports 60.
                    if (callback != null) callback.onRecordFinished(Math.round(elapsedSeconds), recorder.getOutputPath());
                    // The delay leaves the time-out icon visible for 1.3 s before the dialog
                    // closes.
                    handler.sendEmptyMessageDelayed(274, 1300);
                }
                break;
                default:
                    break;
            }
        }
    };
    private Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            while (recording && elapsedSeconds <= maxDuration) {
                try {
                    Thread.sleep(100);
                    elapsedSeconds += 0.1f;
                    handler.sendEmptyMessage(273);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sends 275 only when the loop ended by running past maxDuration.
            if (elapsedSeconds > maxDuration) {
                handler.sendEmptyMessage(275);
            }
        }
    };

    public RecordDialog(Context context) {
        this.context = context;
        dialog = new Dialog(this.context, R.style.AudioDialog);
        contentView = LayoutInflater.from(this.context).inflate(
                R.layout.audioupload_dialog_recorder, null);
        closeButton = (ImageView) contentView
                .findViewById(R.id.audioupload_dialog_close);
        voiceImage = (ImageView) contentView.findViewById(R.id.audioupload_dialog_voice);
        recordButton = (CYHTButton) contentView.findViewById(R.id.audioupload_dialog_record);
        recordButton.resetStyle();
        recordButton.setText(this.context.getResources().getString(R.string.str_recorder_normal));
        // Registers itself on the shared recorder, so the most recently created dialog is the one
        // that receives onRecordStart.
        recorder = AudioRecorder.getInstance();
        recorder.setListener(this);
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // onTouch reads this on release to tell a real recording from a short tap.
                longPressed = true;
                recorder.start();
                return false;
            }
        });
        // onTouch returns false, so the button still sees the touch and can detect the long click.
        recordButton.setOnTouchListener(this);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void updateVoice(int level) {
        // Maps levels 1 to 10 onto images 10 down to 1. For example level 1 gives
        // audioupload_recording10, and level 7 gives 10 - 6 = 4, which is audioupload_recording04.
        int imageIndex = 10 - (level - 1);
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setVisibility(View.VISIBLE);
            if (imageIndex == 10) {
                int resId = context.getResources().getIdentifier("audioupload_recording10",
                        "drawable", context.getPackageName());
                voiceImage.setImageResource(resId);
            } else {
                int resId = context.getResources().getIdentifier("audioupload_recording0" + imageIndex,
                        "drawable", context.getPackageName());
                voiceImage.setImageResource(resId);
            }
        }
    }

    private void showVoiceIcon() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setVisibility(View.VISIBLE);
        }
    }

    private void showCancelIcon() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setImageResource(R.drawable.audioupload_recording_no1);
        }
    }

    private void showTimeoutIcon() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setImageResource(R.drawable.audioupload_recording_no2);
        }
    }

    /**
     * Returns each flag to its idle value. Clearing recording also ends the timer loop on its next
     * check.
     */
    private void reset() {
        recording = false;
        elapsedSeconds = 0;
        longPressed = false;
        state = 1;
        recordButton.setText(context.getResources().getString(R.string.str_recorder_normal));
    }

    @Override
    public void onRecordStart() {
        // Posts through the handler, so the UI work runs on the thread that created the dialog
        // rather than the one that called start.
        handler.sendEmptyMessage(272);
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void show() {
        if (dialog != null) {
            voiceImage.setVisibility(View.INVISIBLE);
            // Resets the state so each showing begins at zero seconds, with no leftover long-press
            // or touch state.
            reset();
            dialog.setContentView(contentView);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state = 2;
                recordButton.setText(context.getResources().getString(R.string.str_recorder_recording));
                break;
            case MotionEvent.ACTION_UP:
                if (!longPressed) {
                    reset();
                } else {
                    // A release with no started recording, or under minDuration such as at 0.6 s,
                    // shows the cancel icon, deletes the file and closes the dialog after 1.3 s.
                    if (!recording || elapsedSeconds < minDuration) {
                        showCancelIcon();
                        recorder.discard();
                        handler.sendEmptyMessageDelayed(274, 1300);
                    } else {
                        // At or beyond maxDuration a release reports nothing here; reporting is
                        // left to the 275 time-out message.
                        if (state == 2 && elapsedSeconds < maxDuration) {
                            dismiss();
                            recorder.stop();
                            if (callback != null)
                                callback.onRecordFinished(Math.round(elapsedSeconds), recorder.getOutputPath());
                        }
                    }
                    // Runs after every long-press release, which also stops the timer thread.
                    reset();
                }
                break;
            default:
                break;
        }
        return false;
    }

    public interface RecordCallback {
        public abstract void onRecordFinished(int duration, String path);
    }
}
