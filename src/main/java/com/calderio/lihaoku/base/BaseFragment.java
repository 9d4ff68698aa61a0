package com.calderio.lihaoku.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 分页基类：第一次显示时initData，之后每次显示onVisible，隐藏时onInvisible
 */
public abstract class BaseFragment extends Fragment {
	private boolean viewCreated = false;
	private boolean dataLoaded = false;
	private boolean visible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handleArguments(getArguments());
		View view = inflater.inflate(getLayoutId(), container, false);
		bindViews(view);
		initViews();
		viewCreated = true;
		checkVisible();
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		checkVisible();
	}

	private void checkVisible() {
		if (!viewCreated) {
			return;
		}
		if (getUserVisibleHint()) {
			visible = true;
			if (!dataLoaded) {
				dataLoaded = true;
				initData();
			} else {
				onVisible();
			}
		} else if (visible) {
			visible = false;
			onInvisible();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
		releaseResources();
	}

	protected abstract int getLayoutId();

	protected abstract void bindViews(View view);

	protected abstract void initViews();

	protected abstract void initData();

	/**
	 * 子类覆盖，读取参数
	 */
	protected void handleArguments(Bundle bundle) {
	}

	protected void onVisible() {
	}

	protected void onInvisible() {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void releaseResources() {
	}
}
