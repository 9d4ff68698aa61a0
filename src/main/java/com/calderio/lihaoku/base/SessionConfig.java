package com.calderio.lihaoku.base;

/**
 * 当前登录会话
 */
public class SessionConfig {
	/** 会话id，未登录时为空 */
	public static String sessionId;
}
