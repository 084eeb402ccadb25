/*
 * Holds the logged-in user as one cached UserInfo mirrored in the "userInfo" preferences, plus the
 * account helpers the login, register and profile screens share. getUserInfo loads the object
 * once; each save or login method updates that same object and writes the changed fields back,
 * while cleanUserInfo wipes both the file and the cache so the next getUserInfo starts from empty
 * defaults. The rest covers the login flag, screen jumps, input checks, MD5 signing and
 * response-code messages.
 */
package cn.dorvemex.feverenglish.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.dorvemex.feverenglish.LoginActivity;
import cn.dorvemex.feverenglish.RegisterActivity;
import cn.dorvemex.http.MyUrlConnection;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The logged-in user's data, kept in the preferences "userInfo", and the account helpers the
 * login and register screens share.
 */
public class UsersUtil {
	private static final String PREFS = "userInfo";
	/**
	 * Shared cache; every getter and saver goes through getUserInfo so they all see and change
	 * this one object.
	 */
	private static UserInfo mUserInfo = null;
	private static boolean mLogin = false;

	private static final Map<Integer, String> RESPONSE_MSG = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(0, "成功");
			put(1001, "签名错误");
			put(1002, "参数错误");
			put(1003, "用户不存在");
			put(1004, "密码错误");
			put(1005, "手机号已注册");
			put(1006, "验证码错误");
			put(1007, "验证码已过期");
			put(1008, "令牌无效");
			put(1009, "手机号格式错误");
		}
	};

	private static SharedPreferences prefs(Context context) {
		// Opened with MODE_MULTI_PROCESS so each call rechecks the file for writes from another
		// process.
		return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * One shared object, read from the preferences on first use; its strings are never null.
	 */
	public static UserInfo getUserInfo(Context context) {
		// Loaded only on first use or after cleanUserInfo; later calls return the cached object
		// without rereading the file.
		if (mUserInfo == null) {
			SharedPreferences sp = prefs(context);
			UserInfo info = new UserInfo(sp.getString("uid", ""), sp.getString("username", ""),
					sp.getString("access_token", ""), sp.getString("mobile", ""));
			info.mNickName = sp.getString("nick_name", "");
			info.mAvatar = sp.getString("avatar", "");
			// Gender and birthday fall back to UserInfo's own defaults, not to an empty string.
			info.mGender = sp.getString("gender", info.mGender);
			info.mBirthday = sp.getString("birthday", info.mBirthday);
			info.mTag = sp.getString("tag", "");
			info.mTool = sp.getString("tool", "");
			info.mIntroduction = sp.getString("introduction", "");
			// A missing point value reads as -1 and missing message counts as 0.
			info.mPointValue = sp.getInt("point_value", -1);
			info.mLevel = sp.getString("level", "");
			info.mInviteMsg = sp.getInt("invite_msg", 0);
			info.mSysMsg = sp.getInt("sys_msg", 0);
			mUserInfo = info;
		}
		return mUserInfo;
	}

	// 用户中心的注册或登录返回
	public static void saveUserInfo(Context context, JSONObject json) {
		UserInfo info = getUserInfo(context);
		info.setUid(json.optString("uid"));
		info.setUserName(json.optString("username"));
		info.setAccessToken(json.optString("access_token"));
		info.mPhoneNumber = json.optString("mobile");
		// Only the four account fields are written; profile fields already in the file are kept.
		prefs(context).edit().putString("uid", info.mUid).putString("username", info.mUserName)
				.putString("access_token", info.mAccessToken).putString("mobile", info.mPhoneNumber).commit();
	}

	// 个人资料页保存的资料
	public static void saveUserInfo(Context context, UserInfo user) {
		UserInfo info = getUserInfo(context);
		info.mAvatar = user.mAvatar;
		info.mNickName = user.mNickName;
		info.mGender = user.mGender;
		info.mBirthday = user.mBirthday;
		info.mTag = user.mTag;
		info.mTool = user.mTool;
		info.setIntroduction(user.mIntroduction);
		prefs(context).edit().putString("avatar", info.mAvatar).putString("nick_name", info.mNickName)
				.putString("gender", info.mGender).putString("birthday", info.mBirthday).putString("tag", info.mTag)
				.putString("tool", info.mTool).putString("introduction", info.mIntroduction).commit();
	}

	public static Map<String, String> makeLoginAppParamsFromUserCenter(JSONObject json) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", json.optString("uid"));
		params.put("access_token", json.optString("access_token"));
		params.put("username", json.optString("username"));
		return params;
	}

	// 应用登录返回的资料
	public static void loginSuccess(Context context, JSONObject json) {
		// The reply must hold a data object, since its fields are read below without a null check.
		JSONObject data = json.optJSONObject("data");
		UserInfo info = getUserInfo(context);
		info.mNickName = data.optString("nick_name");
		info.mAvatar = data.optString("avatar");
		// Absent gender and birthday keep the current values; other absent strings become empty
		// and an absent point value -1.
		info.mGender = data.optString("gender", info.mGender);
		info.mBirthday = data.optString("birthday", info.mBirthday);
		info.mTag = data.optString("tag");
		info.mPointValue = data.optInt("point_value", -1);
		info.mLevel = data.optString("level");
		info.setInviteMsg(data.optInt("invite_msg"));
		info.setSysMsg(data.optInt("sys_msg"));
		prefs(context).edit().putString("nick_name", info.mNickName).putString("avatar", info.mAvatar)
				.putString("gender", info.mGender).putString("birthday", info.mBirthday).putString("tag", info.mTag)
				.putInt("point_value", info.mPointValue).putString("level", info.mLevel)
				.putInt("invite_msg", info.mInviteMsg).putInt("sys_msg", info.mSysMsg).commit();
		// The login flag is set only after the fields are saved.
		setLogin(true);
	}

	public static void updateIntroduction(Context context, JSONObject json) {
		JSONObject data = json.optJSONObject("data");
		getUserInfo(context).setIntroduction(data.optString("introduction"));
		// Reads back through mUserInfo, which getUserInfo on the line above has just made
		// non-null.
		prefs(context).edit().putString("introduction", mUserInfo.mIntroduction).commit();
	}

	public static String getAccessToken(Context context) {
		return getUserInfo(context).mAccessToken;
	}

	public static String getUid(Context context) {
		return getUserInfo(context).mUid;
	}

	public static String getPhoneNumber(Context context) {
		return getUserInfo(context).mPhoneNumber;
	}

	public static void setLogin(boolean login) {
		mLogin = login;
	}

	public static void cleanUserInfo(Context context) {
		// Removes every key of the file, then drops the cache so the next read starts from
		// defaults.
		prefs(context).edit().clear().commit();
		mUserInfo = null;
		setLogin(false);
	}

	public static void gotoLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK ends every activity of the task, so the login screen is the
		// only one left and back does not return to the logged-in screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	// userLogout clears the user and opens the login screen
	public static void logout(Context context) {
		MyUrlConnection.getInstance(context).userLogout(new MyUrlConnection.UrlListener() {
			@Override
			public void onResult(Object result) {
				Log.i("UsersUtil", "logout " + result);
			}

			@Override
			public void onError(String err) {
				Log.e("UsersUtil", "logout " + err);
			}
		});
	}

	public static void bindPhoneNumber(Context context) {
		startRegister(context, "bindPhoneNumber");
	}

	public static void resetPassword(Context context) {
		startRegister(context, "resetPassword");
	}

	private static void startRegister(Context context, String action) {
		Intent intent = new Intent(context, RegisterActivity.class);
		// Both flows open the same screen, told apart only by this "action" extra; NEW_TASK lets a
		// non-activity context start it.
		intent.putExtra("action", action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// 11位手机号
	public static boolean isPhoneNumber(String number) {
		// Eleven digits starting with 1 and a second digit 3 to 9, e.g. "13000000000" passes and
		// "12000000000" fails.
		return number != null && number.matches("1[3-9]\\d{9}");
	}

	/**
	 * 0 ok, 1 empty, 2 shorter than 6, 3 longer than 16, 4 characters other than letters, digits
	 * and '_'.
	 */
	public static int checkPassword(String password) {
		// Checks run in this order, so a 3-character password with '#' gives 2, not 4; \w accepts
		// only ASCII letters, digits and '_'.
		if (password == null || password.length() == 0) {
			return 1;
		} else if (password.length() < 6) {
			return 2;
		} else if (password.length() > 16) {
			return 3;
		} else if (!password.matches("\\w+")) {
			return 4;
		}
		return 0;
	}

	public static void showShortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showSoftInputMethod(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// true for a touch outside the focused EditText
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v instanceof EditText) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			float x = event.getX();
			float y = event.getY();
			// The view's bounds come from its window position plus its size; a point outside them
			// on either axis counts as outside.
			return x < location[0] || x > location[0] + v.getWidth() || y < location[1]
					|| y > location[1] + v.getHeight();
		}
		// Any view other than an EditText never asks for the keyboard to hide.
		return false;
	}

	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking with 0xff turns negative bytes into 0 to 255, so each byte gives exactly
				// two lowercase hex digits, 32 in all for MD5.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available, so the checked exception is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String getTimeByDateFormat() {
		// Fourteen digits from year to second, in the device's local time.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// 未登录请求的签名：时间 + md5(包名 + 时间)
	public static String makeSign(String packageName) {
		String time = getTimeByDateFormat();
		// 46 characters in all: the 14-digit time, then the 32 hex digits of its hash.
		return time + stringToMD5(packageName + time);
	}

	public static String getResponseMsg(int responseNo) {
		String msg = RESPONSE_MSG.get(responseNo);
		// Codes not in RESPONSE_MSG get a generic unknown-error text instead of null.
		return msg == null ? "未知错误" : msg;
	}
}
