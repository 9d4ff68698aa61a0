/*
 * Makes blocking HTTP GET or POST calls with Apache HttpClient, using the url and params fields
 * that callers set directly before calling get or post. Each call builds its own client with
 * 10-second connect and read timeouts, then shuts its connection manager down. The body is
 * returned as a UTF-8 string only for status 200, and null otherwise.
 */
package com.calderio.mkh.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import android.net.Uri;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	protected String url;
	protected Map<String,String> params;

	/**
	 * 构造带参数的地址
	 */
	private String buildUrl(String url, Map<String, String> params) {
		StringBuffer resultUrl = new StringBuffer();
		String result = null;
		// Appends key=value& for each entry, URI-encoding only the value, then drops the trailing
		// &. For example, "/a?x=1" with {q: "a b"} gives "/a?x=1&q=a%20b". The loop reads
		// this.params rather than the argument; get passes that same field.
		if (params != null && !params.isEmpty()) {
			if (url.contains("?")) {
				resultUrl.append(url + "&");
			} else {
				resultUrl.append(url + "?");
			}
			for (Entry<String, String> en : this.params.entrySet()) {
				resultUrl.append(en.getKey() + "=" + Uri.encode(en.getValue()) + "&");
			}
			String strUrl = resultUrl.toString();
			result = strUrl.substring(0, strUrl.length() - 1); // 去掉结尾多余的&
		} else {
			result = url;
		}
		return result;
	}

	/**
	 * Runs on the caller's thread. Network failures propagate as IOException after the finally
	 * block has shut the client down.
	 */
	private String execute(HttpRequestBase request) throws IOException {
		String result = null;
		HttpClient client = null;
		try {
			client = new DefaultHttpClient();
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					10000);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 网络连接正常
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * POST请求方式
	 */
	protected String post() throws IOException {
		if (url == null) {
			throw new NullPointerException("url is null!");
		}
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Every POST body carries an extra par=request-post field ahead of the caller's
		// parameters. A caller key named par is sent as a second value.
		params.add(new BasicNameValuePair("par", "request-post"));
		if (this.params != null && !this.params.isEmpty()) {
			for (Entry<String, String> param : this.params.entrySet()) {
				params.add(new BasicNameValuePair(param.getKey(), param
						.getValue()));
			}
		}
		UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params,
				"UTF-8");
		request.setEntity(postEntity);
		return execute(request);
	}

	/**
	 * GET请求方式
	 */
	protected String get() throws IOException {
		if (url == null) {
			throw new NullPointerException("url is null!");
		}
		// Parameters go into the query string here rather than into a body.
		HttpGet request = new HttpGet(buildUrl(url, params));
		return execute(request);
	}

}
