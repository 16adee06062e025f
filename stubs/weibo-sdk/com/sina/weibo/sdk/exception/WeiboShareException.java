// Stand-in for the old Weibo SDK's WeiboShareException.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends WeiboException {
	private static final long serialVersionUID = 1L;

	public WeiboShareException(String message) {
		super(message);
	}
}
