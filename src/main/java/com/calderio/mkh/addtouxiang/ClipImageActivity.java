package com.calderio.mkh.addtouxiang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calderio.lihaoku.R;
import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.response.AvatarResultParser;
import com.calderio.lihaoku.view.LoadingDialog;
import com.calderio.mkh.common.BitmapUtils;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.MultipartUploader;
import com.calderio.mkh.common.StoragePaths;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.cyhtbutton.CYHTButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 裁剪头像：显示intent data中的图片，确定后裁成正方形保存并上传，成功时返回extra "path"
 */
public class ClipImageActivity extends BaseActivity implements View.OnClickListener {
	private Biaotilan1 titleBar;
	private ImageView imageView;
	private CYHTButton okButton;
	private Bitmap bitmap;
	private String iconName = "touxiang.png";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_clipimage;
	}

	@Override
	protected void initViews() {
		titleBar = (Biaotilan1) findViewById(R.id.clipimage_biaotilan);
		imageView = (ImageView) findViewById(R.id.clipimage_iv);
		okButton = (CYHTButton) findViewById(R.id.clipimage_btn_ok);
		titleBar.setTitleStyle(getResources().getString(R.string.clip_image_title),
				DisplayUtils.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)),
				getResources().getColor(R.color.cyht_title_text_color));
		titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		okButton.setText(getResources().getString(R.string.clip_image_ok));
		okButton.resetStyle();
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(getIntent().getData()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void initData() {
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (bitmap == null) {
			return;
		}
		// 取中间的正方形
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		new File(StoragePaths.iconDir).mkdirs();
		BitmapUtils.saveBitmap(square, StoragePaths.iconDir, iconName);
		okButton.setEnabled(false);
		new UploadTask().execute();
	}

	private class UploadTask extends AsyncTask<Void, Void, String> {
		private LoadingDialog loadingDialog = new LoadingDialog(ClipImageActivity.this);

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... unused) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sessionid", SessionConfig.sessionId);
			return MultipartUploader.uploadMultipart("http://www.shop.example/app/uc.php?act=touxiang", params,
					new File(StoragePaths.iconDir + iconName));
		}

		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			okButton.setEnabled(true);
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(ClipImageActivity.this, getResources().getString(R.string.cyht_unconnect), Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, Object> map = AvatarResultParser.getInstance().parse(result);
			if (Integer.valueOf(1).equals(map.get("result")) && map.containsKey("touxiang")) {
				setResult(Activity.RESULT_OK, new Intent().putExtra("path", (String) map.get("touxiang")));
				finish();
			} else {
				Toast.makeText(ClipImageActivity.this, (String) map.get("message"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
