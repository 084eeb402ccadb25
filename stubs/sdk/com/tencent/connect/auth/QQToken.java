/*
 * Stand-in for the QQ connect SDK's token (com.tencent.connect.auth.QQToken): carries the app id
 * that QQAuth was created with, for QQShare to hand on to QQ's app.
 */
package com.tencent.connect.auth;

public class QQToken {
	private final String mAppId;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}
}
