/*
 * Stand-in for the Sina Weibo SDK's statuses open API (com.sina.weibo.sdk.openapi.StatusesAPI).
 * The Weibo open API server is not served here, so upload() posts nothing: it answers the listener
 * with a WeiboException (an invalid token is reported as such, as the server would).
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class StatusesAPI {
	private final Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		if (!mAccessToken.isSessionValid()) {
			listener.onWeiboException(new WeiboException("invalid access token"));
			return;
		}
		listener.onWeiboException(new WeiboException("the Weibo open API is not reachable"));
	}
}
