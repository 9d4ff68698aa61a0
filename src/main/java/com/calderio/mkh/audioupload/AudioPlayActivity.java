/*
 * Screen that plays one audio file stored on the server. The file path arrives as an intent extra,
 * and the text after its last slash is shown as the name. The play button drives the shared static
 * AudioPlayer: the first tap starts the clip, and later taps toggle pause and resume. The local
 * playing flag records whether a clip has been started, while AudioPlayer.paused records whether
 * it is paused. The completion listener clears playing, so the next tap starts again from the
 * beginning. Lifecycle hooks pause the player in onPause, resume it in onResume and release it in
 * onDestroy.
 */
package com.calderio.mkh.audioupload;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calderio.lihaoku.R;
import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.mkh.audioupload.media.AudioPlayer;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;

public class AudioPlayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Path relative to the server root. The play tap prefixes it with the server address, and
     * initViews reads it, so handleIntentExtras must have filled it before initViews runs.
     */
    private String fileUrl;
    private String fileName;

    private Button playButton;
    private TextView nameText;
    private TextView secondsText;
    private Biaotilan1 titleBar;

    /**
     * True from the first play tap until the completion listener fires. While it is true, taps
     * toggle pause and resume instead of restarting the clip.
     */
    private boolean playing = false;

    @Override
    protected void handleIntentExtras(Bundle extras) {
        fileUrl = extras.getString("fileurl");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_audioplay;
    }

    @Override
    protected void initViews() {
        titleBar = (Biaotilan1) findViewById(R.id.audioplay_biaotilan);
        playButton = (Button) findViewById(R.id.audioplay_btn_play);
        secondsText = (TextView) findViewById(R.id.audioplay_tv_second);
        nameText = (TextView) findViewById(R.id.audioplay_tv_name);

        titleBar.setTitleStyle(getResources().getString(R.string.audio_play_title),
                DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
                getResources().getColor(R.color.cyht_title_text_color));

        // lastIndexOf returns -1 when there is no slash, so the whole string is kept. For example
        // "audio/abc.amr" gives "abc.amr", while a trailing slash gives an empty name and leaves
        // the text view as it was.
        fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        if (!TextUtils.isEmpty(fileName)) {
            nameText.setText(fileName);
        }
    }

    @Override
    protected void initData() {
        titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioplay_btn_play:
                if (!TextUtils.isEmpty(fileUrl)) {
                    // AudioPlayer.paused belongs to the single shared player, so this branch
                    // follows whatever that player last did.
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
                        // The completion listener resets the icon and flag. AudioPlayer also calls
                        // it when setup or prepare throws, so a failed start returns the button to
                        // its play state.
                        AudioPlayer.play("https://www.appserver.example/" + fileUrl, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                playButton.setBackgroundResource(R.drawable.audioupload_play_selector);
                                playing = false;
                            }
                        }, new AudioPlayer.ProgressListener() {
                            @Override
                            public void onDurationReady(int duration) {
                                String format = getResources().getString(R.string.audio_play_time);
                                // The duration is in milliseconds and is rounded to whole seconds.
                                // For example 2600 ms becomes 3 followed by a double-quote mark,
                                // which is then filled into the audio_play_time format string.
                                String seconds = Math.round(duration / 1000.0F) + "\"";
                                secondsText.setText(String.format(format, seconds));
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playing = false;
        AudioPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AudioPlayer.pause acts only while audio is playing, and it sets paused so the matching
        // resume in onResume can continue the same clip.
        AudioPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume does nothing unless paused is set, so returning to this screen does not start a
        // clip the user never started.
        AudioPlayer.resume();
    }

}
