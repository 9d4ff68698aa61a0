/*
 * Lets the user record one audio clip for an order, play it back, delete it and upload it.
 * Recording happens in RecordDialog, whose callback stores the file path in audioPath and reveals
 * the play, delete and save controls. Whether audioPath is empty is what onClick checks to tell
 * the no-clip state from the has-clip state. Playback uses the shared static AudioPlayer with a
 * playing and paused toggle. Saving sends the session id, the order id and the file through
 * UploadTask. On a success reply it deletes the local file and finishes with RESULT_OK; otherwise
 * it re-enables the button and shows a toast.
 */
package com.calderio.mkh.audioupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calderio.lihaoku.R;
import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.util.FileDeleter;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.mkh.audioupload.media.AudioPlayer;
import com.calderio.mkh.audioupload.media.RecordDialog;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.MultipartUploader;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.cyhtbutton.CYHTButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AudioUploadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the orderid extra and sent with the upload as the orderid field.
     */
    private String orderId;

    /**
     * Local path of the recorded clip, or null when there is none. Recording opens only while it
     * is empty, and play and upload act only while it is set. Delete sets it back to null.
     */
    private String audioPath;

    /**
     * The same map is reused across taps. put overwrites the two keys, so a repeated upload sends
     * the same two fields with their current values.
     */
    private Map<String, String> params = new HashMap<String, String>();

    private Button recordButton;
    private Button playButton;
    private Button deleteButton;
    private CYHTButton uploadButton;
    private TextView secondsText;
    private Biaotilan1 titleBar;

    private RecordDialog recordDialog;

    /**
     * True from the first play tap until completion or deletion. While it is true, taps toggle
     * pause and resume instead of starting over.
     */
    private boolean playing = false;

    @Override
    protected void handleIntentExtras(Bundle extras) {
        orderId = extras.getString("orderid");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_audioupload;
    }

    @Override
    protected void initViews() {
        titleBar = (Biaotilan1) findViewById(R.id.audioupload_biaotilan);
        recordButton = (Button) findViewById(R.id.audioupload_btn_record);
        uploadButton = (CYHTButton) findViewById(R.id.audioupload_btn_upload);
        playButton = (Button) findViewById(R.id.audioupload_btn_play);
        secondsText = (TextView) findViewById(R.id.audioupload_tv_second);
        deleteButton = (Button) findViewById(R.id.audioupload_btn_delete);

        recordDialog = new RecordDialog(this);

        titleBar.setTitleStyle(getResources().getString(R.string.originality_audio),
                DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
                getResources().getColor(R.color.cyht_title_text_color));

        // Save starts disabled. Only the record callback enables it, once a clip exists.
        uploadButton.resetStyle();
        uploadButton.setEnabled(false);
        uploadButton.setText(getResources().getString(R.string.save));
    }

    @Override
    protected void initData() {
        titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recordButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioupload_btn_record:
                // Only one clip is allowed at a time, so a new recording needs the current one
                // deleted first.
                if (TextUtils.isEmpty(audioPath)) {
                    recordDialog.show();
                    // The callback is used only when a recording finishes, and that requires a
                    // long press inside the dialog that is now showing.
                    recordDialog.setCallback(recordCallback);
                }
                break;
            case R.id.audioupload_btn_play:
                if (!TextUtils.isEmpty(audioPath)) {
                    // Once playback is touched, recording stays disabled. Only the delete
                    // confirmation enables it again.
                    recordButton.setEnabled(false);
                    if (playing) {
                        if (AudioPlayer.paused) {
                            AudioPlayer.resume();
                            playButton.setBackgroundResource(R.drawable.audioupload_pause_selector);
                        } else {
                            AudioPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.audioupload_play_selector);
                        }
                    } else {
                        playing = true;
                        playButton.setBackgroundResource(R.drawable.audioupload_pause_selector);
                        AudioPlayer.play(audioPath, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                playButton.setBackgroundResource(R.drawable.audioupload_play_selector);
                                playing = false;
                            }
                        }, null);
                    }
                }
                break;
            case R.id.audioupload_btn_delete:
                showDeleteConfirm();
                break;
            case R.id.audioupload_btn_upload:
                // The session id is read at tap time, so the current session is the one sent.
                params.put("sessionid", SessionConfig.sessionId);
                params.put("orderid", orderId);
                uploadButton.setText(getResources().getString(R.string.uploading));
                // Disabled before the task starts, so a second tap cannot launch a second upload
                // while one is running.
                uploadButton.setEnabled(false);
                if (!TextUtils.isEmpty(audioPath)) {
                    new UploadTask(this, "https://www.appserver.example/app/upload.php?act=audio", params, audioPath).execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the multipart upload off the main thread and handles the reply back on it.
     * doInBackground and onPostExecute only forward to uploadInBackground and onUploadResult.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {
        private String url;
        private File file;
        private Map<String, String> uploadParams;
        private LoadingDialog loadingDialog;

        public UploadTask(Context context, String url, Map<String, String> params, String audioPath) {
            this.url = url;
            this.uploadParams = params;
            // The File is built once, from the path as it was when the task was created.
            this.file = new File(audioPath);
            // The dialog is shown in onPreExecute and dismissed at the end of onUploadResult,
            // whatever the outcome.
            this.loadingDialog = new LoadingDialog(context);
        }

        protected String uploadInBackground(Void... unused) {
            // Returns the server's reply text. An empty or null reply is treated later as a
            // connection failure.
            return MultipartUploader.uploadMultipart(url, uploadParams, file);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        protected void onUploadResult(String result) {
            super.onPostExecute(result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Anything other than the exact string false counts as success, so
                    // {"result":"1"} succeeds. A reply without a result key makes getString throw,
                    // and the catch reports that as a failure.
                    boolean success = !"false".equals(json.getString("result"));
                    if (!success) {
                        uploadButton.setEnabled(true);
                        Toast.makeText(AudioUploadActivity.this, getResources().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
                    } else {
                        //上传成功后删除音频文件，并返回
                        FileDeleter.delete(audioPath);
                        // RESULT_OK lets the calling screen know the upload went through.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    // Malformed JSON and a missing result key both end up here and are reported
                    // the same way as a false result.
                    e.printStackTrace();
                    uploadButton.setEnabled(true);
                    Toast.makeText(AudioUploadActivity.this, getResources().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
                }
            } else {
                uploadButton.setEnabled(true);
                // An empty reply gets the cyht_unconnect message rather than the upload_failure
                // one.
                Toast.makeText(AudioUploadActivity.this, getResources().getString(R.string.cyht_unconnect), Toast.LENGTH_SHORT).show();
            }
            // The label is restored in every outcome; on success the activity is already
            // finishing.
            uploadButton.setText(getResources().getString(R.string.save));
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(Void... unused) {
            return uploadInBackground(unused);
        }

        @Override
        protected void onPostExecute(String result) {
            onUploadResult(result);
        }
    }

    /**
     * Receives the rounded duration in seconds and the file path from RecordDialog, and moves the
     * screen into the has-clip state. The duration is shown with a trailing double-quote mark, so
     * 12 becomes 12".
     */
    RecordDialog.RecordCallback recordCallback = new RecordDialog.RecordCallback() {

        @Override
        public void onRecordFinished(int duration, String path) {
            audioPath = path;
            playButton.setVisibility(View.VISIBLE);
            secondsText.setVisibility(View.VISIBLE);
            secondsText.setText(duration + "\"");
            // The record button shows a plain icon until delete restores the add selector.
            recordButton.setBackgroundResource(R.drawable.audioupload_ico);
            uploadButton.setEnabled(true);
            deleteButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playing = false;
        // Releasing the static player means the next play, on any screen, builds a fresh one.
        AudioPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only if audio is playing, and it marks the player paused so onResume continues
        // the same clip.
        AudioPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioPlayer.resume();
    }

    /**
     * Deletion happens only after the user confirms in an alert; the negative button just closes
     * it.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops its playback, deletes the file and clears audioPath, then returns every
                // control to its pre-recording state so recording is possible again.
                playing = false;
                // The player is released before the file is deleted, and a later play creates a
                // new player.
                AudioPlayer.release();
                FileDeleter.delete(audioPath);
                audioPath = null;
                dialog.dismiss();
                recordButton.setEnabled(true);
                recordButton.setBackgroundResource(R.drawable.audioupload_add_selector);
                playButton.setVisibility(View.GONE);
                // Reset to the play icon so a later clip starts with the correct icon, even when
                // deletion happened during playback.
                playButton.setBackgroundResource(R.drawable.audioupload_play_selector);
                secondsText.setVisibility(View.GONE);
                uploadButton.setEnabled(false);
                deleteButton.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
