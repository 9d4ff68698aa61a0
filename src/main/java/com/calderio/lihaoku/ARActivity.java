package com.calderio.lihaoku;

import android.view.View;
import android.widget.FrameLayout;

import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;

import org.arengine.ARScanner;

/**
 * AR扫描礼品卡：识别到的目标名即订单号，播放该订单的留言
 */
public class ARActivity extends BaseActivity implements ARScanner.TargetListener {
	private Biaotilan1 titleBar;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ar;
	}

	@Override
	protected void initViews() {
		titleBar = (Biaotilan1) findViewById(R.id.ar_biaotilan);
		titleBar.setTitleStyle(getResources().getString(R.string.ar_title), DisplayUtils.pxToSp(this,
				getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)), getResources().getColor(R.color.cyht_title_text_color));
		titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		ARScanner.getInstance().start((FrameLayout) findViewById(R.id.ar_preview), this);
	}

	@Override
	public void onTargetFound(String targetName) {
		NFCActivity.queryOrder(this, targetName);
	}

	@Override
	protected void onDestroy() {
		ARScanner.getInstance().stop();
		super.onDestroy();
	}
}
