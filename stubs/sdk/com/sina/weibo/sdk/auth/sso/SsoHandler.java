/*
 * Stand-in for the Sina Weibo SDK's single sign-on (com.sina.weibo.sdk.auth.sso.SsoHandler).
 * Sign-in is not rebuilt: authorize() reports a missing Weibo app (package com.sina.weibo) as a
 * WeiboException, otherwise it asks the app for a sign-in with startActivityForResult; the app's
 * answer comes back through authorizeCallBack (RESULT_OK with "access_token", "uid", "expires_in"
 * extras, or an "error" extra; RESULT_CANCELED for a cancel).
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	private static final String TAG = "SsoHandler";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String ACTION_SSO = "com.sina.weibo.action.SSO_AUTHORIZE";
	private static final int REQUEST_CODE_SSO = 0x5350;

	private final Activity mActivity;
	private final WeiboAuth mWeiboAuth;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mActivity = activity;
		mWeiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		try {
			mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing Weibo app ends the sign-in here, unlike the Weibo SDK, which then falls
			// back to signing in on a web page.
			listener.onWeiboException(new WeiboException("Sina Weibo app is not installed"));
			return;
		}
		Intent intent = new Intent(ACTION_SSO);
		intent.setPackage(WEIBO_PACKAGE);
		intent.putExtra("appKey", mWeiboAuth.getAppKey());
		intent.putExtra("redirectUri", mWeiboAuth.getRedirectUrl());
		intent.putExtra("scope", mWeiboAuth.getScope());
		intent.putExtra("packagename", mActivity.getPackageName());
		mActivity.startActivityForResult(intent, REQUEST_CODE_SSO);
		Log.i(TAG, "sign-in handed to " + WEIBO_PACKAGE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO || mListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			String error = data.getStringExtra("error");
			if (error != null) {
				mListener.onWeiboException(new WeiboException(error));
			} else {
				mListener.onComplete(data.getExtras());
			}
		} else {
			mListener.onCancel();
		}
	}
}
