// Stand-in for the old Weibo SDK's SsoHandler; the client's sign-on answers at once.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final WeiboAuth mWeiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mWeiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeiboAuth.anthorize(listener);
	}

	/** Nothing to do: authorize has already answered. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
