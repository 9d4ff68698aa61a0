package com.calderio.lihaoku.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * 页面基类：读取intent参数，加载布局，再初始化视图和数据
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			handleIntentExtras(extras);
		}
		setContentView(getLayoutId());
		initViews();
		initData();
	}

	/**
	 * 子类覆盖，读取intent参数
	 */
	protected void handleIntentExtras(Bundle extras) {
	}

	protected abstract int getLayoutId();

	protected abstract void initViews();

	protected abstract void initData();
}
