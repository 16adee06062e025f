// Stand-in for the old Weibo SDK's WeiboShareSDK; its IWeiboShareAPI plays the installed Weibo client.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	/** Intent extras of a response: an int errCode (0 success, 1 cancelled, 2 failed) and a String errMsg. */
	public static final String EXTRA_ERR_CODE = "errCode";
	public static final String EXTRA_ERR_MSG = "errMsg";

	/** The request last sent. */
	public static SendMultiMessageToWeiboRequest lastRequest;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {

			@Override
			public boolean isWeiboAppInstalled() {
				return true;
			}

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) {
				return true;
			}

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				lastRequest = request;
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
				handler.onResponse(resp);
				return true;
			}
		};
	}
}
