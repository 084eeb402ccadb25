/*
 * Stand-in for the Sina Weibo SDK's access token (com.sina.weibo.sdk.auth.Oauth2AccessToken): the
 * token, the user id and the time (ms since the epoch) it expires.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private final String mToken;
	private final String mUid;
	private final long mExpiresTime;

	public Oauth2AccessToken(String token, String uid, long expiresTime) {
		mToken = token;
		mUid = uid;
		mExpiresTime = expiresTime;
	}

	/**
	 * Reads a sign-in answer: "access_token", "uid" and "expires_in" (seconds from now, as a
	 * string).
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		long expiresTime = 0;
		String expiresIn = values.getString("expires_in");
		if (!TextUtils.isEmpty(expiresIn)) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		}
		return new Oauth2AccessToken(values.getString("access_token"), values.getString("uid"), expiresTime);
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public String getUid() {
		return mUid;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
