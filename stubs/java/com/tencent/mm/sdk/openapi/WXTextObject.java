package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's WXTextObject (the WeChat sharing service is not rebuilt here).
 */
public class WXTextObject {
	public String text;
}
