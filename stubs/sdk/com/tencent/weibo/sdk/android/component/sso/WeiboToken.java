/*
 * Stand-in for the Tencent Weibo SDK's sign-in token
 * (com.tencent.weibo.sdk.android.component.sso.WeiboToken).
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
	public String accessToken;
	/** Lifetime of the token in seconds. */
	public long expiresIn;
	public String openID;
}
