// Stand-in for the old WeChat SDK's BaseReq.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
