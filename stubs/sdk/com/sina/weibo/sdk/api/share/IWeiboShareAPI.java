/*
 * Stand-in for the Sina Weibo SDK's share API (com.sina.weibo.sdk.api.share.IWeiboShareAPI).
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	/** False when the Weibo app is missing. */
	boolean registerApp();

	boolean isWeiboAppInstalled();

	/** Hands the message to the Weibo app; false when the app is missing. */
	boolean sendRequest(SendMultiMessageToWeiboRequest request);

	/**
	 * Reads the Weibo app's answer from the intent it started this app with and passes it to the
	 * response handler; false when the intent carries no answer.
	 */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
