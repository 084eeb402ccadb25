/*
 * Stand-in for the Sina Weibo SDK's share entry point (com.sina.weibo.sdk.api.share.WeiboShareSDK).
 * Posting is not rebuilt here: the share API hands the message (text and the image, saved to a
 * cache file) to the Weibo app (package com.sina.weibo) with an ACTION_SEND intent, and reads the
 * app's answer back from the intent it returns with (extra "_weibo_resp_errcode": 0 ok,
 * 1 cancelled, 2 failed).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WeiboShareSDK {
	private static final String TAG = "WeiboShareSDK";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String EXTRA_APP_KEY = "_weibo_appKey";
	private static final String EXTRA_APP_PACKAGE = "_weibo_appPackage";
	private static final String EXTRA_TRANSACTION = "_weibo_transaction";
	private static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ShareAPI(context, appKey);
	}

	private static class ShareAPI implements IWeiboShareAPI {
		private final Context mContext;
		private final String mAppKey;

		ShareAPI(Context context, String appKey) {
			mContext = context;
			mAppKey = appKey;
		}

		@Override
		public boolean isWeiboAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean registerApp() {
			// The app key travels with every request, so there is nothing to send ahead.
			return isWeiboAppInstalled();
		}

		@Override
		public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
			if (!isWeiboAppInstalled()) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(WEIBO_PACKAGE);
			File image = new File(mContext.getCacheDir(), "weibo_share.png");
			try {
				FileOutputStream out = new FileOutputStream(image);
				try {
					out.write(request.multiMessage.imageObject.imageData);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "cannot save the image: " + e);
				return false;
			}
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, request.multiMessage.textObject.text);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
			intent.putExtra(EXTRA_APP_KEY, mAppKey);
			intent.putExtra(EXTRA_APP_PACKAGE, mContext.getPackageName());
			intent.putExtra(EXTRA_TRANSACTION, request.transaction);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(intent);
			Log.i(TAG, "message " + request.transaction + " handed to " + WEIBO_PACKAGE);
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
			if (intent == null || !intent.hasExtra(EXTRA_RESP_ERRCODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 2);
			response.onResponse(resp);
			return true;
		}
	}
}
