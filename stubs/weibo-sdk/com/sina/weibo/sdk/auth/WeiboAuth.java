// Stand-in for the old Weibo SDK's WeiboAuth; authorisation completes at once for its one account.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class WeiboAuth {
	public static final String UID = "1000000001";
	public static final String TOKEN = "2.00standin1000000001";

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	/** Answers with the account's uid and token, valid for a day. */
	public void anthorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", TOKEN);
		values.putString("expires_in", "86400");
		listener.onComplete(values);
	}
}
