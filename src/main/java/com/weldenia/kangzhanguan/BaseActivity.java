/*
 * Gives every screen the same setup. Before any hook runs, onCreate stores the saved state, sets
 * TAG from toString and fetches the shared ResourceUtil, so the hooks can rely on all three
 * fields.
 */
package com.weldenia.kangzhanguan;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.weldenia.kangzhanguan.util.ResourceUtil;

/**
 * Base of every screen. onCreate runs initData, initView and then initWidgetActions, in that
 * order.
 */
public abstract class BaseActivity extends FragmentActivity {
	protected String TAG;
	protected ResourceUtil resourceUtil;
	protected Bundle savedInstanceState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept because the hooks take no arguments; this is null on a first start.
		this.savedInstanceState = savedInstanceState;
		TAG = this.toString();
		resourceUtil = ResourceUtil.getInstance(this);
		initData();
		initView();
		initWidgetActions();
	}

	protected abstract void initData();

	protected abstract void initView();

	protected abstract void initWidgetActions();
}
