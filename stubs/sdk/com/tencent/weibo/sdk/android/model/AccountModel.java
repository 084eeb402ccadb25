/*
 * Stand-in for the Tencent Weibo SDK's account (com.tencent.weibo.sdk.android.model.AccountModel):
 * the access token the API calls are made with.
 */
package com.tencent.weibo.sdk.android.model;

public class AccountModel {
	private final String mAccessToken;

	public AccountModel(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
