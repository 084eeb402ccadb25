/*
 * Stand-in for the Tencent Weibo SDK's call result (com.tencent.weibo.sdk.android.model.ModelResult).
 */
package com.tencent.weibo.sdk.android.model;

public class ModelResult {
	private final boolean mSuccess;

	public ModelResult(boolean success) {
		mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
}
