/*
 * Builds text, video and image share requests and sends each through one WeChat API handle, which
 * the constructor creates and registers before any send can run. Each send wraps its content
 * object in a WXMediaMessage, tags the request with a transaction string from buildTransaction,
 * and picks the scene from the isSendToFriend flag. A deprecated overload shares text by launching
 * WeChat's share screen directly, without the API handle.
 */
package com.brivotra.beijingserv.weixin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.platformtools.Util;

public class WeChatUtil {
	private static final String TAG = "WeChatUtil";
	private IWXAPI api;
	/**
	 * Read when each request is built, so changing it affects only later sends; true gives scene
	 * 1, false gives 0.
	 */
	private boolean isSendToFriend = true;
	
	private static final int MMAlertSelect1 = 1;
	private static final int MMAlertSelect2 = 2;
	private static final int MMAlertSelect3 = 3;
	private static final int THUMB_SIZE = 150;
	
	/**
	 * Registration here ensures api is non-null before any send method runs; calling
	 * registerWeChat again replaces the handle.
	 */
	public WeChatUtil(Context context){
		registerWeChat(context);
	}
	
	public boolean registerWeChat(Context context){
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		return api.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	public void sendTextToWeChat(String text){
		// Null or empty text sends nothing and returns silently.
		if(null != text && text.length() != 0){
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = text;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = isSendToFriend() ? 1 : 0;
			
			api.sendReq(req);
		}
	}
	
	/**
	 * Only whichButton equal to MMAlertSelect1 sends anything; any other value falls through to a
	 * no-op. Title, description and link are fixed, and only the thumbnail comes from the caller's
	 * resource id.
	 */
	public void sendVideoToWeChat(int whichButton, Resources resource, int send_video_thumb){
		switch (whichButton) {
			case MMAlertSelect1:
				WXVideoObject video = new WXVideoObject();				
				video.videoUrl = "http://www.baidu.com";
				
				Bitmap thumb = BitmapFactory.decodeResource(resource, send_video_thumb);
				WXMediaMessage msg = new WXMediaMessage(video);
				msg.title = "视频标题";
				msg.description = "视频内容";
				msg.thumbData = Util.bmpToByteArray(thumb, true);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("video");
				req.message = msg;
				req.scene = isSendToFriend ? 1 : 0;

				api.sendReq(req);
				break;

			default:
				break;
		}
	}
	
	protected void sendWebPageToWeChat(){
		Log.i(TAG, "todo");
	}
	
	/**
	 * 发送图片帖子到微信平台
	 */
	protected void sendImageToWeChat(int whichButton, Resources resource, int send_img){
    	switch (whichButton) {
		case MMAlertSelect1:
			Bitmap bmp = BitmapFactory.decodeResource(resource, send_img);
			WXImageObject imgObj = new WXImageObject(bmp);

			WXMediaMessage msg = new WXMediaMessage();
			// The thumbnail must be scaled before bmp is recycled, because createScaledBitmap
			// reads from bmp; it is always 150 by 150, whatever the source's aspect ratio.
			Bitmap thumBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = Util.bmpToByteArray(thumBmp, true);
			msg.mediaObject = imgObj;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = isSendToFriend ? 1 : 0;
			
			api.sendReq(req);
			break;

		default:
			break;
		}
	}

	/**
	 * 通过微信的分享界面把文本分享到微信
	 */
	@Deprecated
	public void sendTextToWeChat(Activity activity, String shareMessage)
	{
		// Targets WeChat's share activity by explicit component, so startActivity throws
		// ActivityNotFoundException if that activity is absent.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(cn);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	/**
	 * Appends the current milliseconds to the type, so "img" becomes "img" plus a timestamp; a
	 * null type yields just the timestamp.
	 */
	private String buildTransaction(final String type){
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public boolean isSendToFriend() {
		return isSendToFriend;
	}

	public void setSendToFriend(boolean isSendToFriend) {
		this.isSendToFriend = isSendToFriend;
	}
	
}
