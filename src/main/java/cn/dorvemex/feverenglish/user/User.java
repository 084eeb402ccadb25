/*
 * Static calls against the account service for registration, login, logout, password and phone
 * changes, profile lookup and avatars, plus abstract hooks that subclasses implement. Each call
 * checks its arguments for null and fills header and parameter maps with keys from HttpParams. It
 * then sends the request through HttpRequest.httpRequest and parses the body with checkResponse.
 * Calls made before login are signed with UsersUtil.makeSign of the package name; calls for a
 * logged-in user are signed with a time string followed by the MD5 of the token plus that time
 * string. Boolean calls report true only when responseNo is 0.
 */
package cn.dorvemex.feverenglish.user;

import android.content.Context;
import android.util.Log;

import cn.dorvemex.http.MyUrlConnection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class User {

	public static final String UID = "F_uid";
	public static final String NICK_NAME = "F_user_nickname";
	public static final String READL_NAME = "F_user_realname";
	public static final String PHOME_NUMBER = "F_phone_number";
	public static final String AVATAR_URL = "F_avatat_url";
	public static final String GENDER = "F_gender";
	public static final String BIRTHDAY = "F_birthday";
	public static final String GRADE_ID = "F_grade_id";

	/**
	 * Key of the status code in every response; 0 means success in all the checks below.
	 */
	public static final String RESPONSE_NO = "responseNo";

	public static JSONObject register(Context context, String phoneNumber,
			String password, String identify) {

		JSONObject jsonObject = null;
		if (phoneNumber != null && password != null && identify != null) {
			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();

			params.put(HttpParams.PHONE_NUMBER_KEY, phoneNumber);
			// Passwords are trimmed here as in login, resetPassword and changePassword, so
			// surrounding spaces never reach the server from any of these calls.
			params.put(HttpParams.PASSWORD_KEY, password.trim());
			params.put(HttpParams.IDENTIFY_KEY, identify);

			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY, UsersUtil.makeSign(packageName));

			// Returns the parsed reply, including a failure with a nonzero responseNo, or null
			// when there is no usable body.
			String url = "https://useracc.app-vendor.example:8084/v2/consumer/phone-register";

			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"POST", headers, params));
		}
		return jsonObject;
	}

	public static boolean resetPassword(Context context, String phoneNumber,
			String newPassword, String identify) {

		boolean res = false;
		// validSms runs last, only after the null checks pass, and sends its own request; a
		// rejected code returns false before the PUT is built, so a reset costs two requests.
		if (phoneNumber != null && newPassword != null && identify != null
				&& Sms.validSms(context, phoneNumber, identify) == 0) {

			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();
			Map<String, String> headers = new HashMap<String, String>();

			params.put(HttpParams.PHONE_NUMBER_KEY, phoneNumber);
			params.put(HttpParams.PASSWORD_KEY, newPassword.trim());
			params.put(HttpParams.IDENTIFY_KEY, identify);

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY, UsersUtil.makeSign(packageName));

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/resetpwd";
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "PUT", headers, params));
			// optInt cannot fall back to its default 0 here, because checkResponse returns null
			// for any body lacking responseNo.
			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}
		return res;
	}

	public static JSONObject login(Context context, String phoneNumber,
			String password) {

		JSONObject jsonObject = null;
		if (phoneNumber != null && password != null) {
			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();

			params.put(HttpParams.PASSWORD_KEY, password.trim());

			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY, UsersUtil.makeSign(packageName));

			// The phone number is part of the path and only the trimmed password is a parameter.
			String url = "https://useracc.app-vendor.example:8084/v2/consumer/login/" + phoneNumber;

			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", headers, params));
		}
		return jsonObject;
	}

	/**
	 * Sends the caller's parameters unchanged, with no headers or signature, to the URL held in
	 * MyUrlConnection, and returns the parsed body or null.
	 */
	public static JSONObject loginRecite(Context context,
			Map<String, String> params) {

		String url = MyUrlConnection.APP_USER_LOGIN_URL;
		JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(context,
				url, "POST", null, params));
		return jsonObject;
	}

	/**
	 * Logs out with a DELETE and no parameters; returns false for any null argument, missing reply
	 * or nonzero code.
	 */
	public static boolean logout(Context context, String uid, String token) {
		boolean res = false;
		if (context != null && uid != null && token != null) {
			final String packageName = context.getPackageName();
			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);

			// Token sign: with token k and time string t, the header value is t followed by
			// UsersUtil.stringToMD5 of k+t.
			String timeString = UsersUtil.getTimeByDateFormat();

			String sign = timeString
					+ UsersUtil.stringToMD5(token + timeString);

			headers.put(HttpParams.SIGN_KEY, sign);

			// Logout names the user with the uid header, whereas the other token-signed calls use
			// huid.
			headers.put(HttpParams.USER_ID_KEY, uid);

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/logout/" + uid;

			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "DELETE", headers, null));

			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}
		return res;
	}

	public static boolean getPassword(Context context, String phoneNumber,
			String identify) {

		boolean res = false;
		if (context != null && phoneNumber != null && identify != null
				&& Sms.validSms(context, phoneNumber, identify) == 0) {

			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();

			// The code is sent again as the num parameter after validSms has accepted it.
			params.put(HttpParams.IDENTIFY_KEY, identify);

			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY, UsersUtil.makeSign(packageName));

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/pwd/" + phoneNumber;
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "GET", headers, params));
			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Both passwords travel trimmed as parameters, while the huid header and the token sign
	 * identify the user, and the uid is also appended to the path.
	 */
	public static boolean changePassword(Context context, String uid,
			String oldPassword, String newPassword, String token) {

		boolean res = false;
		if (context != null && uid != null && oldPassword != null
				&& newPassword != null && token != null) {

			final String packageName = context.getPackageName();
			Map<String, String> params = new HashMap<String, String>();

			params.put(HttpParams.OLD_PASSWORD_KEY, oldPassword.trim());
			params.put(HttpParams.NEW_PASSWORD_KEY, newPassword.trim());

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.USER_ID_HEAD_KEY, uid);

			String timeString = UsersUtil.getTimeByDateFormat();

			String sign = timeString
					+ UsersUtil.stringToMD5(token + timeString);

			headers.put(HttpParams.SIGN_KEY, sign);
			String url = "https://useracc.app-vendor.example:8084/v2/consumer/pwd/" + uid;
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "PUT", headers, params));
			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {

				res = true;
			}
		}
		return res;
	}

	/**
	 * Returns the parsed reply or null; the caller reads its fields.
	 */
	public static JSONObject phoneNumberHasRegister(Context context,
			String phoneNumber) {
		JSONObject jsonObject = null;
		if (context != null && phoneNumber != null) {
			final String packageName = context.getPackageName();
			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.SIGN_KEY, UsersUtil.makeSign(packageName));

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/exists/" + phoneNumber;
			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", headers, null));
		}
		return jsonObject;
	}

	public static JSONObject getUserInfo(Context context, String uid,
			String token) {

		JSONObject jsonObject = null;
		// Only uid and context are checked, so a null token still produces a sign, because Java
		// concatenation turns it into the text null.
		if (uid != null && context != null) {
			final String packageName = context.getPackageName();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.USER_ID_HEAD_KEY, uid);

			String timeString = UsersUtil.getTimeByDateFormat();

			String sign = timeString
					+ UsersUtil.stringToMD5(token + timeString);

			headers.put(HttpParams.SIGN_KEY, sign);

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/" + uid;
			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", headers, null));
		}
		return jsonObject;
	}

	public static boolean verifyToken(Context context, String phoneNumber,
			String token) {

		boolean res = false;
		if (context != null && phoneNumber != null && token != null) {
			final String packageName = context.getPackageName();

			Map<String, String> params = new HashMap<String, String>();

			params.put(HttpParams.PHONE_NUMBER_KEY, phoneNumber);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			// The token goes in the path and no sign header is sent; the phone number is a
			// parameter.
			String url = "https://useracc.app-vendor.example:8084/v2/token/verify/" + token;
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "GET", headers, params));
			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}
		return res;
	}

	public static JSONObject getAvatarList(Context context) {
		JSONObject jsonObject = null;
		if (context != null) {
			String url = "https://useracc.app-vendor.example:8084/v2/consumer/avatarlist";
			// Sends neither headers nor parameters, so context is the only input checked.
			jsonObject = checkResponse(HttpRequest.httpRequest(context, url,
					"GET", null, null));
		}
		return jsonObject;
	}

	/**
	 * Package-private abstract instance hooks that a concrete subclass must implement; the static
	 * calls need no instance.
	 */
	abstract boolean editUserInfo();

	public static boolean changePhoneNumber(Context context, String oldPhoneNumber,
			String newPhoneNumber, String identify, String token) {

		boolean res = false;
		// Unlike resetPassword, there is no local validSms call here; the identify code travels
		// only as a parameter with the PUT.
		if (context != null && oldPhoneNumber != null && newPhoneNumber != null
				&& identify != null && token != null) {

			final String packageName = context.getPackageName();

			Map<String, String> params = new HashMap<String, String>();
			params.put(HttpParams.NEW_PHONE_NUMBER_KEY, newPhoneNumber);
			params.put(HttpParams.IDENTIFY_KEY, identify);

			Map<String, String> headers = new HashMap<String, String>();

			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);

			headers.put(HttpParams.OLD_PHONE_NUMBER_KEY, oldPhoneNumber);

			String timeString = UsersUtil.getTimeByDateFormat();

			String sign = timeString
					+ UsersUtil.stringToMD5(token + timeString);

			headers.put(HttpParams.SIGN_KEY, sign);

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/phone/" + oldPhoneNumber;

			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "PUT", headers, params));

			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}
		return res;
	}

	public static boolean uploadUserAvatar(Context context, String uid,
			String token) {
		boolean res = false;
		if (context != null && uid != null && token != null) {
			final String packageName = context.getPackageName();

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HttpParams.PACKAGE_NAME_KEY, packageName);
			headers.put(HttpParams.USER_ID_HEAD_KEY, uid);
			String timeString = UsersUtil.getTimeByDateFormat();
			String sign = timeString
					+ UsersUtil.stringToMD5(token + timeString);
			headers.put(HttpParams.SIGN_KEY, sign);

			String url = "https://useracc.app-vendor.example:8084/v2/consumer/avatar/" + uid;

			// Sends no parameters, only the signed headers; true only when the reply's responseNo
			// is 0.
			JSONObject jsonObject = checkResponse(HttpRequest.httpRequest(
					context, url, "PUT", headers, null));

			if (jsonObject != null && jsonObject.optInt(RESPONSE_NO) == 0) {
				res = true;
			}
		}

		return res;
	}

	abstract boolean uploadAvatar();

	abstract boolean editClass();

	/**
	 * Returns the parsed object even when responseNo is nonzero, after logging its message, so
	 * callers decide on success. A missing responseNo makes getInt throw, and the result becomes
	 * null.
	 */
	private static JSONObject checkResponse(String body) {
		JSONObject jsonObject = null;

		if (body != null) {
			try {
				jsonObject = new JSONObject(body);
				if (jsonObject != null) {
					int res = jsonObject.getInt(RESPONSE_NO);
					if (res != 0) {
						Log.d("response error", UsersUtil.getResponseMsg(res));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
		}
		return jsonObject;
	}
}
