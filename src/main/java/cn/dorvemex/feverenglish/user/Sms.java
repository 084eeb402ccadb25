/*
 * Sends the account service's SMS verification requests and checks codes. Each public method
 * builds a header map, usually the package name plus a sign from UsersUtil.makeSign. It appends
 * the phone number to a fixed path, calls HttpRequest.httpRequest and parses the body with
 * checkResponse. validSms returns a response code rather than JSON, and User calls it before
 * resetting or retrieving a password.
 */
package cn.dorvemex.feverenglish.user;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sms {

	/**
	 * 验证手机号和验证码是否匹配
	 * 
	 * @return responseNo值, 0表示验证通过, 否则为错误码
	 */
	public static int validSms(Context context, String phoneNumber,  
			String identify) {

		// Starts at 1, so every local failure comes back as 1: a null argument, no response body,
		// unparsable JSON, or a body without responseNo.
		int res = 1;
		if (context != null && phoneNumber != null && identify != null) {
			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();
			params.put(HttpParams.IDENTIFY_KEY, identify);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.SIGN_KEY,
					UsersUtil.makeSign(packageName));
			String url = "https://useracc.app-vendor.example:8084/v2/sms/smsvalid/" + phoneNumber;
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "POST", headers, params));

			if (jsonObject != null) {
				try {
					// getInt throws when responseNo is missing, and the catch below then leaves
					// res at 1.
					res = jsonObject.getInt(User.RESPONSE_NO);

					// Zero means the code matched; any other code is logged with its message from
					// UsersUtil and returned as is.
					if (res == 0) {
						return 0;
					} else {
						Log.e("responeNO error",
								UsersUtil.getResponseMsg(res));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	public static JSONObject sendSmsByRegister(Context context,
			String phoneNumber) {
		String url = "https://useracc.app-vendor.example:8084/v2/sms/register/";
		return sendSms(context, phoneNumber, url);
	}

	public static JSONObject sendSmsByResetPassword(Context context,
			String phoneNumber) {
		String url = "https://useracc.app-vendor.example:8084/v2/sms/resetpwd/";
		return sendSms(context, phoneNumber, url);
	}

	public static JSONObject sendSmsByGetPassword(Context context,
			String phoneNumber) {
		String url = "https://useracc.app-vendor.example:8084/v2/sms/pwd/";
		return sendSms(context, phoneNumber, url);
	}

	public static JSONObject sendSmsByChangePhoneNumber(Context context,
			String newPhoneNumber, String oldPhoneNumber) {

		JSONObject jsonObject = null;
		if (context != null && newPhoneNumber != null && oldPhoneNumber != null) {
			final String packageName = context.getPackageName();
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(HttpParams.NEW_PHONE_NUMBER_KEY,
					newPhoneNumber);
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY,
					UsersUtil.makeSign(packageName));
			headers.put(HttpParams.OLD_PHONE_NUMBER_KEY,
					oldPhoneNumber);
			// The old number goes both in the path and in the pnum header, while the new one
			// travels as a parameter.
			String url = "https://useracc.app-vendor.example:8084/v2/sms/phone/" + oldPhoneNumber;
			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", headers, params));
		}

		return jsonObject;
	}

	private static JSONObject sendSms(Context context, String phoneNumber,
			String url) {
		JSONObject jsonObject = null;

		if (context != null && phoneNumber != null) {
			final String packageName = context.getPackageName();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY,
					UsersUtil.makeSign(packageName));
			// Each base path ends with a slash, so number 123 with the register path gives
			// .../v2/sms/register/123.
			url += phoneNumber;
			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", headers, null));
		}

		return jsonObject;
	}

	/**
	 * Returns null for a null or unparsable body. Unlike User.checkResponse it neither requires
	 * nor logs responseNo, so callers read it themselves.
	 */
	private static JSONObject checkResponse(String body) {
		JSONObject jsonObject = null;

		if (body != null) {
			try {
				jsonObject = new JSONObject(body);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
}
