/*
 * Shares a local image to QQ, with the QZone option either opened or hidden, through the Tencent
 * QQ SDK. qqShare checks that QQ offers an image share target, creates the auth and share objects
 * in static fields, and hands off to shareToQQ, which builds the request bundle, then to
 * doShareToQQ, which sends it on a new thread. Each SDK outcome ends in shareFinish, which clears
 * both static fields and then calls the listener.
 */
package cn.zallavel.share.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import cn.zallavel.share.OnShareListener;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.List;

/** 
 * @description QQ分享管理器
 */
public class ShareQQManager {
	private final static String		TAG						= "Share_QQ_Manager";

	/**
	 * Compared against each resolved activity's package name in isInstallApk.
	 */
	public static final String		QQ_PACKAGE				= "com.tencent.mobileqq";
	// app ID
	private final static String		TX_QQ_APP_ID			= "YOUR_QQ_APP_ID";

	/**
	 * Static, so it is shared by every call: qqShare replaces it on each share and shareFinish
	 * nulls it after any outcome.
	 */
	private static QQAuth			mQQAuth					= null;

	/**
	 * <p>Description:QQ者分享</p>
	 * @param context					上下文   
	 * @param content					分享内容
	 * @param picPath					图片路径
	 * @param isShareToQZone			是否分享到QQ空间
	 */
	public static void qqShare(Context context, OnShareListener listener, String content, String picPath, boolean isShareToQZone) {
		// When no QQ activity accepts image sends, the method returns without building anything
		// and the listener is never called.
		if(isInstallApk(context, QQ_PACKAGE)){
			mQQAuth = QQAuth.createInstance(TX_QQ_APP_ID, context);
			if(mQQAuth != null){
				// Built from the token of the auth object just created, and stored in the static
				// field that doShareToQQ reads.
				mQQShare = new QQShare(context, mQQAuth.getQQToken());
				if(mQQShare != null){
					shareToQQ(context, listener, isShareToQZone, picPath);
				}
			}
		}
	}
	
	/**
	 * <p>Description:结束QQ授权</p>
	 * @param isSucceed					分享是否成功的状态
	 */
	static void shareFinish(boolean isSucceed, OnShareListener listener){
		// 置空变量，方便垃圾回收
		mQQAuth = null;
		mQQShare = null;
		// A null listener is allowed; the fields are still cleared first.
		if (listener != null) {
			if (isSucceed) {
				listener.onSuccess();
			} else {
				listener.onFail();
			}
		}
	}
	
	/**
	 * <p>Description:QQ授权成功后，分享到qq好友或者空间</p>
	 * @param context					上下文
	 * @param isShareToQZone			分享的目的地		
	 * @param picPath					图片路径			
	 */
	private static void shareToQQ(final Context context, final OnShareListener listener, final boolean isShareToQZone,
		String picPath) {
		final Bundle params = new Bundle();
		// 图片分享类型
		int shareType = 5;
		// Starts at zero, so exactly one bit ends up set: sharing to QZone gives 1, otherwise 2.
		int extraFlag = 0x00;
		params.putString("imageLocalUrl", picPath);
		params.putInt("req_type", shareType);
		
		if (isShareToQZone) {// 分享到qq空间
			extraFlag = extraFlag | 1;
		} else { // 隐藏分享到qq空间
			extraFlag = extraFlag | 2;
		}
		params.putInt("cflag", extraFlag);

		// Because only one bit is set, the first message is logged exactly when isShareToQZone is
		// true and the second one otherwise.
		if ((extraFlag & 1) != 0) {
			Log.i(TAG, "-----在好友选择列表会自动打开分享到qzone的弹窗~~~");
		} else if ((extraFlag & 2) != 0) {
			Log.i(TAG, "-----在好友选择列表隐藏了qzone分享选项~~~");
		}
		doShareToQQ(context, listener, params);
	}
	
	/**
	 * <p>Description:调用QQ分享</p>
	 * @param context					上下文
	 * @param params					分享参数
	 */
	private static void doShareToQQ(final Context context, final OnShareListener listener, final Bundle params) {
		// this share's own instance: an earlier share's callback may clear the field meanwhile
		final QQShare share = mQQShare;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Casts the context passed to qqShare, so that context must be an Activity;
				// otherwise the cast throws on this worker thread and the listener is never
				// called.
				share.shareToQQ((Activity) context, params, new IUiListener() {
					@Override
					public void onCancel() {
						// Cancel and error both report failure; only onComplete counts as success.
						shareFinish(false, listener);
					}

					@Override
					public void onComplete(Object response) {
						shareFinish(true, listener);
					}

					@Override
					public void onError(UiError error) {
						shareFinish(false, listener);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Set by qqShare and cleared by shareFinish; doShareToQQ copies it before starting its thread.
	 */
	static QQShare	mQQShare	= null;
	
	/**
	 * <p>Description:判断手机是否安装指定应用</p>
	 * @param context			上下文
	 * @param packagename		包名
	 * @return					true表示已安装，否则未安装
	 */
	private static boolean isInstallApk(Context context, String packagename) {
		// Stays true once any match is found; the loop still runs over all results so that each
		// one is logged.
		boolean flag = false;
		// Looks for activities that accept an image send rather than checking installed packages,
		// so a package counts as installed only if it offers such a share target.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("image/*");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(it, 0);
		if (!resInfo.isEmpty()) {
			ActivityInfo activityInfo = null;
			for (ResolveInfo info : resInfo) {
				activityInfo = info.activityInfo;
				Log.i(TAG, "------activityInfo.packageName = " + activityInfo.packageName + "---activityInfo.name = "
					+ activityInfo.name);
				if (activityInfo.packageName.equals(packagename)) {
					flag = true;
				}
			}
		}
		return flag;
	}
}
