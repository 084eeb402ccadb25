/*
 * Sends one image to WeChat through its open SDK. wxShare checks that WeChat is installed,
 * registers the app id and wraps the bitmap in a media message. The message carries a small JPEG
 * thumbnail built by thumbnail. The request goes to a chat or to Moments, and the listener hears
 * onFail or onSuccess once per call.
 */
package cn.zallavel.share.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.zallavel.share.OnShareListener;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * @description 微信分享管理器: shares an image to a WeChat chat or to Moments.
 */
public class ShareWeiXinManager {
	private static final String TAG = "Share_WeiXin_Manager";

	// app ID
	private static final String WX_APP_ID = "YOUR_WEIXIN_APP_ID";

	/** Longest side of the thumbnail, in pixels. */
	private static final int THUMB_SIZE = 150;
	/** The SDK refuses larger thumbnails. */
	private static final int THUMB_MAX_BYTES = 32 * 1024;

	/**
	 * <p>Description: 微信分享图片</p>
	 * @param context					上下文
	 * @param listener					onFail when WeChat is missing or refuses the request,
	 * 									onSuccess once the request is handed to WeChat
	 * @param text						分享文字, sent as the message's description
	 * @param bitmap					分享图片
	 * @param toTimeline				true 分享到朋友圈, false 分享给好友
	 */
	public static void wxShare(Context context, OnShareListener listener, String text, Bitmap bitmap,
			boolean toTimeline) {
		// The last argument turns on the SDK's signature check.
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		// Checked before registering: registerApp throws on a com.tencent.mm package that has no
		// signatures, while isWXAppInstalled reports false for it.
		if (!api.isWXAppInstalled()) {
			Log.i(TAG, "WeChat is not installed");
			listener.onFail();
			return;
		}
		api.registerApp(WX_APP_ID);
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
		msg.description = text;
		msg.thumbData = thumbnail(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds makes each request's transaction distinct.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		if (api.sendReq(req)) {
			listener.onSuccess();
		} else {
			Log.i(TAG, "WeChat refused the request");
			listener.onFail();
		}
	}

	/**
	 * The bitmap scaled to at most THUMB_SIZE pixels a side, as a JPEG under THUMB_MAX_BYTES.
	 */
	private static byte[] thumbnail(Bitmap bitmap) {
		// The scale is never above 1, so small images are not enlarged: 600x400 gives 0.25 and a
		// 150x100 thumbnail, while 100x80 keeps its size.
		float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		// The floor of 1 keeps a thin image from getting a 0-pixel side: 3000x5 scales to 0.05 x 5
		// = 0.25, which rounds to 0 and becomes 1.
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		byte[] data;
		int quality = 90;
		// Quality drops by 10 from 90 while the result is THUMB_MAX_BYTES or more. The last try is
		// at quality 10, and its bytes are returned even if still too large.
		do {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
			data = out.toByteArray();
			quality -= 10;
		} while (data.length >= THUMB_MAX_BYTES && quality > 0);
		// createScaledBitmap returns the source itself when the size is unchanged; that bitmap
		// belongs to the caller and is in the message, so only a new copy is recycled.
		if (thumb != bitmap) {
			thumb.recycle();
		}
		return data;
	}
}
