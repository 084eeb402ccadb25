/*
 * Stand-in for the QQ connect SDK's QQAuth (com.tencent.connect.auth.QQAuth): holds the app's QQ
 * token. No sign-in is done here; sharing an image to QQ's app needs none.
 */
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	private final QQToken mToken;

	private QQAuth(String appId) {
		mToken = new QQToken(appId);
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(appId);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
