/*
 * Stand-in for the Qupai video recorder SDK's QupaiManager — NOT the real SDK.
 * Hands out the one shared stand-in QupaiService.
 */
package com.duanqu.qupai.sdk.android;

import android.content.Context;

public class QupaiManager {
	private static QupaiService service;

	private QupaiManager() {
	}

	public static synchronized QupaiService getQupaiService(Context context) {
		if (service == null) {
			service = new QupaiService();
		}
		return service;
	}
}
