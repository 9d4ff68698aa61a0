package com.calderio.lihaoku.util;

import android.os.CountDownTimer;
import android.os.Handler;

/**
 * 验证码倒计时：每秒发送剩余秒数文本(MSG_TICK)，结束时发送MSG_FINISHED
 */
public class VerifyCodeTimer extends CountDownTimer {
	public static final int MSG_TICK = 1001;
	public static final int MSG_FINISHED = 1002;

	private Handler handler;

	public VerifyCodeTimer(long millisInFuture, long countDownInterval, Handler handler) {
		super(millisInFuture, countDownInterval);
		this.handler = handler;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		handler.obtainMessage(MSG_TICK, (millisUntilFinished / 1000) + "秒后重新获取").sendToTarget();
	}

	@Override
	public void onFinish() {
		handler.obtainMessage(MSG_FINISHED, "重新获取验证码").sendToTarget();
	}
}
