package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's WXVideoObject (the WeChat sharing service is not rebuilt here).
 */
public class WXVideoObject {
	public String videoUrl;
}
