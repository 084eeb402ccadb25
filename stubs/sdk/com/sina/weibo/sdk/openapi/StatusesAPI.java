/*
 * Stand-in for the Sina Weibo SDK's statuses open API (com.sina.weibo.sdk.openapi.StatusesAPI).
 * Posting through the Weibo open API server is not rebuilt: with a valid token, upload() hands the
 * post (text and the image, saved to a cache file) to the Weibo app (package com.sina.weibo) and
 * answers onComplete with a status built from the post (id, created_at, text, original_pic); an
 * invalid token or a missing app answers onWeiboException. This API takes no Context, so the app's
 * own is taken from ActivityThread.
 */
package com.sina.weibo.sdk.openapi;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private static final String WEIBO_PACKAGE = "com.sina.weibo";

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
		Context context = ActivityThread.currentApplication();
		try {
			context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onWeiboException(new WeiboException("the Weibo app is not installed"));
			return;
		}
		File image = new File(context.getCacheDir(), "weibo_status.png");
		JSONObject status = new JSONObject();
		try {
			FileOutputStream out = new FileOutputStream(image);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			status.put("id", System.currentTimeMillis());
			status.put("created_at", new Date().toString());
			status.put("text", content);
			status.put("original_pic", Uri.fromFile(image).toString());
		} catch (IOException | JSONException e) {
			listener.onWeiboException(new WeiboException("cannot save the image: " + e));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(WEIBO_PACKAGE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		intent.putExtra("access_token", mAccessToken.getToken());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		listener.onComplete(status.toString());
	}
}
