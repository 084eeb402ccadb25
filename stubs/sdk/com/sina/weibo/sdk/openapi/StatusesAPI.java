/*
 * Stand-in for the Sina Weibo SDK's statuses open API (com.sina.weibo.sdk.openapi.StatusesAPI).
 * Posting through the Weibo open API server is not rebuilt: with a valid token, upload() hands the
 * post (text and image) to the Weibo app through the share API (WeiboShareSDK) and answers
 * onComplete with a status built from the post (id, created_at, text); an invalid token or a
 * missing app answers onWeiboException. This API takes no Context, so the app's own is taken from
 * ActivityThread.
 */
package com.sina.weibo.sdk.openapi;

import android.app.ActivityThread;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Posts text with a picture; lat and lon, the place, are not handed on. */
	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		if (!mAccessToken.isSessionValid()) {
			listener.onWeiboException(new WeiboException("invalid access token"));
			return;
		}
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = new TextObject();
		message.textObject.text = content;
		message.imageObject = new ImageObject();
		message.imageObject.setImageObject(bitmap);
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		if (!WeiboShareSDK.createWeiboAPI(ActivityThread.currentApplication(), null).sendRequest(request)) {
			listener.onWeiboException(new WeiboException("the post could not be handed to the Weibo app"));
			return;
		}
		// The listener is answered on the caller's thread before upload returns, unlike the Weibo
		// SDK, which sends the request in the background and answers when the server replies.
		try {
			listener.onComplete(new JSONObject().put("id", request.transaction)
					.put("created_at", new Date().toString()).put("text", content).toString());
		} catch (JSONException e) {
			// org.json throws only for non-finite numbers, and these are all strings.
			throw new IllegalStateException(e);
		}
	}
}
