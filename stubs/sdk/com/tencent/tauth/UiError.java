/*
 * Stand-in for the QQ connect SDK's error report (com.tencent.tauth.UiError).
 */
package com.tencent.tauth;

/**
 * This stub keeps no errorDetail, unlike the QQ SDK's UiError.
 */
public class UiError {
	public final int errorCode;
	public final String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "UiError " + errorCode + ": " + errorMessage;
	}
}
