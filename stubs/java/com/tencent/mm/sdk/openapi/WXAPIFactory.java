package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (the WeChat sharing service is not rebuilt here):
 * its api registers any app id and accepts every request, logging it.
 */
public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		// Both calls always answer true here. The SDK answers false when it cannot hand the call
		// to WeChat.
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				Log.i("WXAPI", "sendReq " + req.transaction + " scene " + req.scene + ": "
						+ req.message.title + " " + req.message.description);
				return true;
			}
		};
	}
}
