package com.calderio.lihaoku.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calderio.lihaoku.R;
import com.calderio.lihaoku.response.UpdateCheckParser;
import com.calderio.mkh.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本更新检查：有新版本时提示，确认后打开下载地址
 */
public class UpdateChecker {
	private Activity activity;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	public void checkUpdate() {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		new RequestTask(activity, params, "http://www.shop.example/app/update.php", true) {
			@Override
			protected void onResult(String result) {
				Map<String, Object> map = UpdateCheckParser.getInstance().parse(result);
				if ("1".equals(map.get("isnew")) && map.get("url") != null && !activity.isFinishing()) {
					showUpdateDialog((String) map.get("url"));
				}
			}

			@Override
			protected void onPreExecute() {
				// 后台检查，不显示Loading
			}
		}.execute();
	}

	private void showUpdateDialog(final String url) {
		new AlertDialog.Builder(activity).setTitle(R.string.update_title).setMessage(R.string.update_message)
				.setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton(R.string.update_cancel, null).show();
	}
}
