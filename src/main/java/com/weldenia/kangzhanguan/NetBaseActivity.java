/*
 * Base for screens that load data over the network. initData creates a loading dialog and a
 * DataServiceHelper whose preExecute shows the dialog and whose postExecute hands each result to
 * the subclass through updateView. The mode passed as the first task parameter tells updateView
 * which request a result belongs to.
 */
package com.weldenia.kangzhanguan;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.weldenia.kangzhanguan.constant.GetDataModeCostant;
import com.weldenia.kangzhanguan.service.help.MapHelper;
import com.weldenia.kangzhanguan.widget.LoadingDialog;

import java.util.Map;

import netlib.helper.DataServiceHelper;
import netlib.net.DataAsyncTaskPool;
import netlib.net.DataJsonAsyncTask;
import netlib.util.PhoneUtil;

public abstract class NetBaseActivity extends BaseActivity implements
		GetDataModeCostant {
	protected DataJsonAsyncTask asyncTask;
	protected DataAsyncTaskPool dataPool;
	protected DataServiceHelper dataServiceHelper;
	protected MapHelper jsonHelper;
	protected String IMEI;
	protected LoadingDialog loadingDialog;
	protected Map<String, Object> resultMap;

	@Override
	protected void initData() {
		initDialog();
		IMEI = PhoneUtil.getIMEI(this);
		dataPool = new DataAsyncTaskPool();
		dataServiceHelper = new DataServiceHelper() {

			@Override
			public void preExecute() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}

			@Override
			public Object doInBackground(Object... params) {
				return null;
			}

			@Override
			public void postExecute(String TAG, Object result,
					Object... params) {
				// The first extra parameter must be an Integer mode; a missing or other-typed
				// first parameter throws here.
				int mode = (Integer) params[0];
				updateView(result, mode);
			}
		};
		jsonHelper = new MapHelper(this);
	}

	/**
	 * Receives each request's result together with its mode.
	 */
	protected abstract void updateView(Object result, int mode);

	@Override
	protected void initView() {
	}

	@Override
	protected void initWidgetActions() {
	}

	protected void initDialog() {
		// Builds the dialog once; later calls keep the existing one.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, R.style.my_dialog);
			// Back does not cancel it by default; the key listener below cancels on back itself
			// and returns true, so every key is consumed.
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (asyncTask != null) {
			asyncTask = null;
		}
	}
}
