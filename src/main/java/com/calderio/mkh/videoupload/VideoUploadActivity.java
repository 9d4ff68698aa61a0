/*
 * Records a video for an order through the Qupai SDK, keeps a local copy with a thumbnail, and
 * lets the user preview, delete or upload it. Tapping the record image opens the SDK record page
 * with request code 16; onActivityResult copies the returned video and first thumbnail into the
 * app video directory and switches the UI to the recorded state. videoPath, thumbPath and recorded
 * are shared by the result handler, the delete dialog, the click handler and UploadTask. An upload
 * posts the file with session, order and istoar fields in the background, and on success deletes
 * the local files, sets RESULT_OK and finishes.
 */
package com.calderio.mkh.videoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.calderio.lihaoku.R;
import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.util.FileDeleter;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.mkh.common.BitmapUtils;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.MultipartUploader;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.cyhtbutton.CYHTButton;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoUploadActivity extends BaseActivity implements View.OnClickListener{
	private Biaotilan1 titleBar;
	private ImageView recordImage;
	private CYHTButton uploadButton;
	private Button playButton;
	private Button deleteButton;
	private CheckBox arCheckBox;
	
	private String orderId ;
	private String thumbPath;
	private String videoPath;
	/**
	 * True only after both the video and the thumbnail copies succeed; it blocks a new recording
	 * and gates the upload.
	 */
	private boolean recorded;
	
	/**
	 * Reused on every upload tap; each key is overwritten with the values current at that tap.
	 */
	private Map<String,String> uploadParams = new HashMap<String,String>();
	
	/**
	 * On confirm, both local files are deleted, the paths cleared and the screen returned to its
	 * initial state: record image tappable, play and delete hidden, upload disabled.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认删除吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileDeleter.delete(videoPath);
				FileDeleter.delete(thumbPath);
				videoPath = null;
				thumbPath = null;
				recorded = false;
				dialog.dismiss();
				recordImage.setEnabled(true);
				recordImage.setImageResource(R.drawable.videoupload_add_selector);
				playButton.setVisibility(View.GONE);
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
	
	private void startRecord() {
		QupaiService qupaiService = QupaiManager.getQupaiService(this);
		
		// Without an initialised service no record page opens and the state stays unchanged.
		if(qupaiService == null){
			Toast.makeText(this, "插件没有初始化，无法进行视频录制", Toast.LENGTH_LONG).show();
		}
		else{
			AppGlobalSetting globalSetting = new AppGlobalSetting(this.getApplicationContext());
			// Reads the draft flag, defaulting to true when never saved, then stores false after
			// opening the page, so the first launch passes true and later ones pass false unless
			// the preference is written true again.
			boolean hasUserDraft = globalSetting.getBooleanGlobalItem(
					"Qupai_has_video_exist_in_user_list_pref", true);
			// 16 is the request code that onActivityResult checks for.
			qupaiService.showRecordPage(this, 16, hasUserDraft);
			globalSetting.saveGlobalConfigItem("Qupai_has_video_exist_in_user_list_pref", false);
		}
	}

	@Override
	protected void handleIntentExtras(Bundle extras) {
		orderId = extras.getString("orderid");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_videoupload;
	}

	@Override
	protected void initViews() {
		titleBar = (Biaotilan1) findViewById(R.id.videoupload_biaotilan);
		recordImage = (ImageView) findViewById(R.id.videoupload_btn_record);
		uploadButton = (CYHTButton) findViewById(R.id.videoupload_btn_upload);
		playButton = (Button) findViewById(R.id.videoupload_btn_play);
		deleteButton = (Button) findViewById(R.id.videoupload_btn_delete);
		arCheckBox = (CheckBox) findViewById(R.id.videoupload_cb_ar);
		
		titleBar.setTitleStyle(getResources().getString(R.string.originality_video), 
				DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)), 
				getResources().getColor(R.color.cyht_title_text_color));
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
		recordImage.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results are ignored, leaving the current recording
		// state untouched.
		if (resultCode == Activity.RESULT_OK && requestCode == 16) {
			EditResult result = new EditResult(data);
			String src = result.getPath();
			String thumbs[] = result.getThumbnails();
			videoPath = VideoFiles.newVideoPath();
			// The thumbnail sits next to the video with .jpg appended, so video_time.mp4 gets the
			// thumbnail video_time.mp4.jpg.
			thumbPath = videoPath + ".jpg";
			try {
				Files.copy(new File(src), new File(videoPath));
				// Only the first thumbnail returned by the SDK is kept.
				Files.copy(new File(thumbs[0]), new File(thumbPath));
				recorded = true;
			} catch (IOException e) {
				Toast.makeText(this, "拷贝失败", Toast.LENGTH_SHORT).show();
				recorded = false;
				e.printStackTrace();
			}
			QupaiService qupaiService = QupaiManager.getQupaiService(this);
			// The SDK draft is deleted whether or not the copies succeeded.
			qupaiService.deleteDraft(this.getApplicationContext(), data);
			if (recorded) {
				playButton.setVisibility(View.VISIBLE);
				recordImage.setImageBitmap(BitmapUtils.decodeFile(thumbPath));
				recordImage.setEnabled(false);
				uploadButton.setEnabled(true);
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videoupload_btn_record:
			// A new recording is ignored until the current one is deleted.
			if (!recorded) {
				startRecord();
			}
			break;
		case R.id.videoupload_btn_play:
			Intent intent = new Intent(VideoUploadActivity.this,
					VideoPlayerActivity.class);
			intent.putExtra("fileurl", videoPath);
			startActivity(intent);
			break;
		case R.id.videoupload_btn_delete:
			confirmDelete();
			break;
		case R.id.videoupload_btn_upload:
			// Params are read at tap time, so the checkbox state then decides istoar: checked
			// sends "1", unchecked sends "0".
			uploadParams.put("sessionid", SessionConfig.sessionId);
			uploadParams.put("orderid", orderId);
			if(arCheckBox.isChecked()){
				uploadParams.put("istoar", "1");
			}
			else{
				uploadParams.put("istoar", "0");
			}
			// The button is disabled and relabelled before the task starts; handleResult restores
			// the label and re-enables the button on failure.
			uploadButton.setText(getResources().getString(R.string.uploading));
			uploadButton.setEnabled(false);
			if (recorded) {
				new UploadTask(this, "http://www.shop.example/app/upload.php?act=video",uploadParams, videoPath).execute();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs the multipart upload off the main thread; onPreExecute shows the loading dialog, and
	 * handleResult, called from onPostExecute on the main thread, interprets the response and
	 * dismisses the dialog.
	 */
	private class UploadTask extends AsyncTask<Void, Void, String> {
        private String url;
        private Map<String, String> params;
        private File file;
        private LoadingDialog loadingDialog;

		public UploadTask(Context context, String url, Map<String, String> params, String filepath) {
			this.url = url;
			this.params = params;
			this.file = new File(filepath);
			this.loadingDialog = new LoadingDialog(context);
		}

		@Override
		protected String doInBackground(Void... params) {
			return upload(params);
		}

		protected String upload(Void... params) {
			// Returns whatever MultipartUploader.uploadMultipart gives back; handleResult treats a
			// null or empty string as no connection.
			return MultipartUploader.uploadMultipart(this.url, this.params, this.file);
		}

		@Override
		protected void onPostExecute(String result) {
			this.handleResult(result);
		}

		protected void handleResult(String result) {
			super.onPostExecute(result);
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject jsonObject = new JSONObject(result);
					String ok = jsonObject.getString("result");
					// Only the exact string "false" counts as failure; any other value, such as
					// "true" or "1", is taken as success.
					if ("false".equals(ok)) {
						uploadButton.setEnabled(true);
						Toast.makeText(VideoUploadActivity.this,
								getResources().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
					} else {
						// Local copies are removed only after the server accepts the upload, and
						// the caller receives RESULT_OK.
						FileDeleter.delete(videoPath);
						FileDeleter.delete(thumbPath);
						VideoUploadActivity.this.setResult(Activity.RESULT_OK);
						finish();
					}
				} catch (Exception e) {
					// Reached on unparsable JSON or a missing "result" key, and handled like a
					// rejected upload.
					e.printStackTrace();
					uploadButton.setEnabled(true);
					Toast.makeText(VideoUploadActivity.this,
							getResources().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
				}
			}
			else{
				uploadButton.setEnabled(true);
				Toast.makeText(VideoUploadActivity.this,
						getResources().getString(R.string.cyht_unconnect), Toast.LENGTH_SHORT).show();
			}
			
			// Runs after every branch, so the label and the loading dialog are reset even when the
			// activity is finishing.
			uploadButton.setText(getResources().getString(R.string.save));
			if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
				this.loadingDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (this.loadingDialog != null && !this.loadingDialog.isShowing()) {
				this.loadingDialog.show();
			}
		}
	}
}
