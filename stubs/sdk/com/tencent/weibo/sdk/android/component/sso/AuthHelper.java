/*
 * Stand-in for the Tencent Weibo SDK's single sign-on helper
 * (com.tencent.weibo.sdk.android.component.sso.AuthHelper). Sign-in is not rebuilt: auth() reports
 * a missing Weibo app (package com.tencent.WBlog) through the listener, otherwise it hands the
 * sign-in request to the app; if the app never answers, nothing more happens.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class AuthHelper {
	private static final String TAG = "AuthHelper";
	private static final String WEIBO_PACKAGE = "com.tencent.WBlog";
	private static final String ACTION_SSO = "com.tencent.WBlog.intent.action.SSO_AUTH";

	private static long sAppId;
	private static OnAuthListener sListener;

	/** The secret stays with the app: the sign-in request carries only the app id. */
	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sAppId = appId;
		sListener = listener;
	}

	public static void unregister(Context context) {
		sListener = null;
		sAppId = 0;
	}

	public static void auth(Context context, String extra) {
		OnAuthListener listener = sListener;
		if (listener == null) {
			Log.w(TAG, "auth() without register()");
			return;
		}
		try {
			context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onWeiBoNotInstalled();
			return;
		}
		Intent intent = new Intent(ACTION_SSO);
		intent.setPackage(WEIBO_PACKAGE);
		intent.putExtra("appid", sAppId);
		intent.putExtra("pkg", context.getPackageName());
		intent.putExtra("extra", extra);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// Nothing here listens for the Weibo app's answer, so this stub never calls
			// onAuthPassed or onAuthFail, unlike the SDK, which passes the sign-in outcome to the
			// registered listener.
			context.startActivity(intent);
			Log.i(TAG, "sign-in handed to " + WEIBO_PACKAGE);
		} catch (ActivityNotFoundException e) {
			// The installed app takes no sign-in request.
			listener.onWeiboVersionMisMatch();
		}
	}
}
