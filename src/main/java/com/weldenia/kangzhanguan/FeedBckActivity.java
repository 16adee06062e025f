/*
 * Sends the text typed by the user to the feedback endpoint. Networking comes from
 * NetBaseActivity, whose loadingDialog, jsonHelper, dataPool, IMEI, asyncTask, dataServiceHelper
 * and resultMap are used here. The submit text in the top bar triggers SendToServer. The result
 * comes back through updateView as either an ErrorModel or a map with "isSuccess" and "message".
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import java.util.HashMap;
import java.util.Map;

import netlib.model.ErrorModel;
import netlib.net.DataJsonAsyncTask;
import netlib.util.ErrorCodeUtil;

import selbedex.sina.SinaUtil;

public class FeedBckActivity extends NetBaseActivity {
	private TopBarTitleBackView topBar;
	private EditText edit;
	private String opinion;
	private SinaUtil sinaUtil;
	/**
	 * Filled by the user-info callback and sent as openId when isAuthSina is true.
	 */
	private String name;

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.feed_back_activity);
		topBar = (TopBarTitleBackView) findViewById(R.id.titleView);
		topBar.SetTitle(getString(R.string.feed_back));
		topBar.setBackground(R.drawable.more_top_bar_bg);
		topBar.setRightText(R.string.submit);
		edit = (EditText) findViewById(R.id.edit);
		sinaUtil = new SinaUtil(this, this);
		// getUserInfo is called before the listener is set, so name stays null until the listener
		// receives a result.
		if (isAuthSina()) {
			sinaUtil.getUserInfo();
			sinaUtil.setInfoListener(new SinaUtil.InfoListener() {

				@Override
				public void GetInfo(Map<String, Object> returnMap) {
					Log.e("TAG", "" + returnMap);
					name=returnMap.get("name").toString();
				}
			});
		}
	}

	@Override
	protected void initWidgetActions() {
		topBar.setRightTextClickListener(new TopBarTitleBackView.TitleBackRightTextListener() {

			@Override
			public void RightTextClickEvent() {
				opinion = edit.getText().toString();
				// Blank feedback stops here with a toast and never reaches the server.
				if (opinion.equals("") || opinion == null) {
					Toast.makeText(FeedBckActivity.this, "意见不能为空，请您输入宝贵的意见！",
							Toast.LENGTH_LONG).show();
					return;
				}
				Log.e("load", "" + loadingDialog + jsonHelper + dataPool + IMEI);
				SendToServer();
			}
		});
	}

	/**
	 * 发送意见到服务器
	 */
	private void SendToServer() {
		HashMap<String, String> reqMap = new HashMap<String, String>();
		if (!isAuthSina()) {
			// When isAuthSina is false the device IMEI identifies the sender.
			reqMap.put("openId", IMEI);
		} else {
			Log.e("info", "" + name);
			// Until the user-info callback has set "name", the IMEI is sent.
			reqMap.put("openId", name != null ? name : IMEI);
		}
		reqMap.put("opinion", opinion);
		String url = getString(R.string.base_url) + getString(R.string.feedback);
		jsonHelper.update(url, reqMap);

		asyncTask = new DataJsonAsyncTask(TAG, dataServiceHelper, jsonHelper);
		// TO_SERVER is the type handed back to updateView with the result.
		dataPool.execute(asyncTask, TO_SERVER);
		loadingDialog.setText();
	}

	@Override
	protected void updateView(Object resultObject, int type) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (resultObject != null) {
			if (resultObject instanceof ErrorModel) {
				ErrorModel erroModel = (ErrorModel) resultObject;
				Toast.makeText(this,
						ErrorCodeUtil.convertErrorCode(this, erroModel.getErrorCode()),
						Toast.LENGTH_SHORT).show();
			} else {
				resultMap = (Map<String, Object>) resultObject;
				// isSuccess is cast straight to Boolean; true clears the input for the next entry,
				// and false shows the server's message after the failure text.
				if ((Boolean) resultMap.get("isSuccess")) {
					Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show();
					edit.setText("");
				} else {
					Toast.makeText(this, "提交失败," + resultMap.get("message").toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public boolean isAuthSina() {
		// Returns true exactly when sinaUtil reports that it cannot authorize.
		return !sinaUtil.canSinaAuthorize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The base class handles the result first, then it is passed to sinaUtil.sinaCallBack.
		sinaUtil.sinaCallBack(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			loadingDialog = null;
		}
	}
}
