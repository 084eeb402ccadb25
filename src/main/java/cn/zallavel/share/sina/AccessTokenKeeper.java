/*
 * Saves an Oauth2AccessToken as three values in a private SharedPreferences file and builds a new
 * token from them on read. Both methods use the same file name and keys, so a read returns what
 * the last write stored.
 */
package cn.zallavel.share.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Sina Weibo access token in the app's SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes to storage before returning, so a read right after sees the new values.
		pref.edit()
			.putString(KEY_UID, token.getUid())
			.putString(KEY_ACCESS_TOKEN, token.getToken())
			.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
			.commit();
	}

	/**
	 * Never null: with nothing stored the token is empty and not valid.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys give "" for the strings and 0 for the expiry time.
		return new Oauth2AccessToken(pref.getString(KEY_ACCESS_TOKEN, ""), pref.getString(KEY_UID, ""),
				pref.getLong(KEY_EXPIRES_TIME, 0));
	}
}
