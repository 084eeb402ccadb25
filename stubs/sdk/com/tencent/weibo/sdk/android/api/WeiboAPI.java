/*
 * Stand-in for the Tencent Weibo SDK's API (com.tencent.weibo.sdk.android.api.WeiboAPI). Posting
 * through the Weibo server is not rebuilt: addPic hands the post (text and the image, saved to a
 * cache file) to the Weibo app (package com.tencent.WBlog) and answers a successful ModelResult once
 * the intent is started, a failed one when the app is missing.
 */
package com.tencent.weibo.sdk.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WeiboAPI {
	private static final String TAG = "WeiboAPI";
	private static final String WEIBO_PACKAGE = "com.tencent.WBlog";

	private final AccountModel mAccount;

	public WeiboAPI(AccountModel account) {
		mAccount = account;
	}

	/**
	 * Posts text with a picture. format, position, sync flags, target class and result type shape
	 * the server's reply, which the app hand-over has none of.
	 */
	public void addPic(Context context, String content, String format, double longitude, double latitude,
			Bitmap pic, int syncflag, int compatibleflag, HttpCallback callback, Class<?> targetClass,
			int resultType) throws IOException {
		try {
			context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Tencent Weibo app is not installed");
			callback.onResult(new ModelResult(false));
			return;
		}
		File image = new File(context.getCacheDir(), "tencent_weibo_share.png");
		FileOutputStream out = new FileOutputStream(image);
		try {
			pic.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(WEIBO_PACKAGE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		intent.putExtra("access_token", mAccount.getAccessToken());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		Log.i(TAG, "post handed to " + WEIBO_PACKAGE);
		// The callback runs on the calling thread before the Weibo app has done anything, so
		// success means only that the app was opened; the SDK reports whether the Weibo server
		// accepted the post.
		callback.onResult(new ModelResult(true));
	}
}
