package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

/**
 * Stand-in for the WeChat SDK's WXImageObject (the WeChat sharing service is not rebuilt here):
 * keeps the image as PNG bytes, so the caller may recycle the bitmap.
 */
public class WXImageObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bmp) {
		imageData = Util.bmpToByteArray(bmp, false);
	}
}
