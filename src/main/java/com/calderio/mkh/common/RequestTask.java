/*
 * Runs one HttpRequest on an AsyncTask background thread and shows a loading dialog from
 * onPreExecute until the result arrives back on the UI thread. It POSTs by default, and the
 * four-argument constructor can switch it to GET. Subclasses override onResult, which gets only a
 * non-empty body other than "{}".
 */
package com.calderio.mkh.common;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calderio.lihaoku.view.LoadingDialog;

import java.util.Map;

public class RequestTask extends AsyncTask<String, Integer, String> {

	private Map<String, String> params;
	private String url; // 请求地址
	private boolean useGet = false;
	private Context context;
	private LoadingDialog loadingDialog;

	public RequestTask(Context context, Map<String, String> params, String url) {
		this.context = context;
		this.params = params;
		this.url = url;
	}

	public RequestTask(Context context, Map<String, String> params, String url,
			boolean useGet) {
		this.context = context;
		this.params = params;
		this.url = url;
		this.useGet = useGet;
	}

	private String request(Map<String, String> params, String url) {
		HttpRequest request = new HttpRequest();
		request.params = params;
		request.url = url;
		String json = null;
		// Any exception, including the NullPointerException for a null url, is logged and becomes
		// a null result.
		try {
			if (useGet) {
				json = request.get();
			} else {
				json = request.post();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		return json;
	}

	protected String fetchData(String... text) {
		// The varargs given to execute() are ignored. The request uses the fields set in the
		// constructor.
		return request(params, url);
	}

	/**
	 * 子类覆盖
	 */
	protected void onResult(String result) {
	}

	protected void finishRequest(String result) {
		// Null, empty, or "{}" results skip onResult, but the dialog is still dismissed below.
		if (!TextUtils.isEmpty(result) && !"{}".equals(result)) {
			onResult(result);
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchData(params);
	}

	@Override
	protected void onPostExecute(String result) {
		finishRequest(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Shown on the UI thread before doInBackground starts, and dismissed in finishRequest.
		loadingDialog = new LoadingDialog(context);
		loadingDialog.show();
	}

}
