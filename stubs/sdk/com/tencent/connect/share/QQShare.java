/*
 * Stand-in for the QQ connect SDK's share API (com.tencent.connect.share.QQShare): hands the image
 * named by the share bundle to QQ's app (package com.tencent.mobileqq) with an ACTION_SEND intent
 * started from the activity, and answers the listener at once.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

public class QQShare {
	private static final String TAG = "QQShare";
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private final QQToken mToken;

	public QQShare(Context context, QQToken token) {
		mToken = token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		String path = params.getString("imageLocalUrl");
		if (path == null || !new File(path).isFile()) {
			listener.onError(new UiError(-6, "image not found: " + path));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appid", mToken.getAppId());
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError(new UiError(-1, "QQ is not installed"));
			return;
		}
		activity.startActivity(intent);
		Log.i(TAG, "image handed to QQ: " + path);
		// Answered before QQ replies, unlike the QQ SDK, which reports the share's outcome only
		// once QQ returns to the app through onActivityResult.
		listener.onComplete(null);
	}
}
