/*
 * Stand-in for wkvideoplayer's DLNA device container — NOT the real library.
 * DLNA devices are not rebuilt here, so the list always stays empty.
 */
package com.android.tedcoder.wkvideoplayer.dlna.a;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
	private static final a_2 INSTANCE = new a_2();

	private final List<Object> devices = new ArrayList<Object>();

	private a_2() {
	}

	public static a_2 a() {
		return INSTANCE;
	}

	/** 清空设备列表 */
	public synchronized void b() {
		devices.clear();
	}
}
