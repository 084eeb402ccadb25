/*
 * Stand-in for the Sina Weibo SDK's share request
 * (com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest).
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
