// Stand-in for the old Weibo SDK's TextObject.
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
