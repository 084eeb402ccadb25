/*
 * Posts text with a picture to Tencent Weibo, authorizing first when needed. tencentShare keeps
 * the content and bitmap in fields, then either posts at once with the stored token or runs auth,
 * whose success callback saves the new token and its times to persistent storage and posts the
 * kept content. share trims the text, calls shareStart, sends the request and reports through
 * shareFinish; shareStart and shareFinish are empty hooks meant for subclasses.
 */
package cn.zallavel.share.tencent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/** 
 * @description 腾讯微博 分享管理器
 */
public class ShareTencentManager {
	private static final String TAG = "Share_Tecent_Manager";

	private static final long APP_KEY = 0L;
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private Context mContext = null;
	/**
	 * Kept by tencentShare so the auth success callback can post the same content and picture
	 * after authorization.
	 */
	private String mContent = null;
	private Bitmap mBitmap = null;
	/**
	 * Filled from storage by tencentShare or from the new token in onAuthPassed; share builds its
	 * account from it.
	 */
	private String accessToken = null;

	public ShareTencentManager(Context context) {
		mContext = context;
	}

	/**
	 * <p>Description: 分享至腾讯微博</p>
	 * @param content 分享文本内容
	 * @param bitmap  分享图片
	 */
	public void tencentShare(String content, Bitmap bitmap) {
		Log.i(TAG, "tencentShare() content = " + content);
		mContent = content;
		mBitmap = bitmap;
		accessToken = Util.getSharePersistent(mContext, "ACCESS_TOKEN");
		// A missing or empty stored token, or one whose EXPIRES_IN seconds from AUTHORIZETIME have
		// run out, triggers authorization.
		boolean expired = false;
		try {
			// Both times are in seconds: with AUTHORIZETIME 1000 and EXPIRES_IN 600, the token
			// counts as expired once the current time passes 1600 seconds.
			expired = Long.parseLong(Util.getSharePersistent(mContext, "AUTHORIZETIME"))
					+ Long.parseLong(Util.getSharePersistent(mContext, "EXPIRES_IN")) < System.currentTimeMillis() / 1000L;
		} catch (NumberFormatException e) {
			// a token stored without its times is used as it is
		}
		// Any of the three cases leads to auth, which posts only if authorization passes;
		// otherwise the stored token is used directly.
		if (accessToken == null || "".equals(accessToken) || expired) {
			auth(APP_KEY, APP_SECRET);
		} else {
			share(content, bitmap);
		}
	}

	/**
	 * <p>Description: 分享启动</p>
	 */
	public void shareStart() {
		// Override method, 子类复写
	}

	/**
	 * <p>Description: 分享结束</p>
	 * @param isSuccess true表示分享成功，否则失败
	 */
	public void shareFinish(boolean isSuccess) {
		// Override method, 子类复写
	}

	/**
	 * <p>Description:微博授权</p>
	 * @param appid
	 * @param app_secret
	 */
	private void auth(long appid, String app_secret) {
		// Every callback unregisters the helper, so this listener serves a single authorization.
		AuthHelper.register(mContext, appid, app_secret, new OnAuthListener() {
			@Override
			public void onWeiBoNotInstalled() {
				AuthHelper.unregister(mContext);
				// Opens the Authorize activity and then reports failure right away instead of
				// waiting for that screen.
				Intent i = new Intent(mContext, Authorize.class);
				mContext.startActivity(i);
				// 授权结束，分享提示
				shareFinish(false);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				AuthHelper.unregister(mContext);
				Intent i = new Intent(mContext, Authorize.class);
				mContext.startActivity(i);
				// 授权结束，分享提示
				shareFinish(false);
			}

			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(mContext);
				// 授权结束，分享提示
				shareFinish(false);
			}

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				// Stores the token and its lifetime; AUTHORIZETIME below is saved in seconds to
				// match the expiry sum in tencentShare.
				Util.saveSharePersistent(mContext, "ACCESS_TOKEN", token.accessToken);
				Util.saveSharePersistent(mContext, "EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(mContext, "OPEN_ID", token.openID);
				Util.saveSharePersistent(mContext, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(mContext, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(mContext, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L));
				AuthHelper.unregister(mContext);
				// Set before share because share builds its AccountModel from this field, not from
				// the stored value.
				accessToken = token.accessToken;
				// Uses the content and bitmap kept by tencentShare, since this callback has no
				// parameters for them.
				share(mContent, mBitmap);
			}
		});
		// Called after register, which installs the listener that handles its outcome.
		AuthHelper.auth(mContext, "");
	}

	/**
	 * <p>Description:腾讯微博授权完毕后，分享操作</p>
	 * @param content
	 * @param bitmap
	 */
	private void share(String content, Bitmap bitmap) {
		//如果有分享图，则发送图片微博
		try {
			// 检查微博发送的文本是否超过140字，如果超过140字，请处理成小于等于140字再发送
			String text = content.length() > 140 ? content.substring(0, 140) : content;
			// Text longer than 140 characters was cut to its first 140 just above, so 200
			// characters send 140; a null content throws there and lands in the catch as a
			// failure.
			shareStart();
			AccountModel account = new AccountModel(accessToken);
			WeiboAPI weiboAPI = new WeiboAPI(account);
			weiboAPI.addPic(mContext, text, "json", 0.0, 0.0, bitmap, 0, 0, new HttpCallback() {
				@Override
				public void onResult(Object object) {
					// A null result or one not marked as success both report failure.
					ModelResult result = (ModelResult) object;
					if(result != null && result.isSuccess()){
						// 分享成功
						shareFinish(true);
					}else {
						// 分享失败
						shareFinish(false);
					}
				}
			}, null, 4);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown while building or sending the request reports failure.
			shareFinish(false); // 分享失败
		}
	}
}
