// Stand-in for the old WeChat SDK's WXAPIFactory; its IWXAPI plays the installed WeChat client, answering a sent request by starting <package>.wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	/** Intent extras of a response: an int errCode and a String errStr. */
	public static final String EXTRA_ERR_CODE = "errCode";
	public static final String EXTRA_ERR_STR = "errStr";

	/** The app id last registered and the request last sent. */
	public static String registeredAppId;
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				// The client's answer: the app's entry activity, started with a success code.
				context.startActivity(new Intent()
						.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
						.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
