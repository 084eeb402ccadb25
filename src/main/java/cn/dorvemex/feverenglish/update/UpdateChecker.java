/*
 * Runs the update check: clickUpdateCheck registers a receiver on the application context, asks
 * the server on a background thread and posts the reply to the main thread, where onReply compares
 * the server's versionCode with the installed one. A newer version either installs an apk already
 * whole in the cache or shows UpdateDialog with the reply's data; the receiver turns the dialog's
 * and the download's broadcasts into listener calls. All state is static and shared, and the
 * receiver is unregistered on error, cancel, no update, a cache install or the download's end.
 */
package cn.dorvemex.feverenglish.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.user.HttpRequest;
import cn.dorvemex.feverenglish.update.UpdateListener.OnCheckListener;
import cn.dorvemex.feverenglish.update.UpdateListener.OnDownloadListener;

/**
 * Asks the app server for the newest version, offers it (UpdateDialog, or the install of an apk
 * already whole in the cache) and relays the dialog's and DownloadService's broadcasts to the
 * listeners.
 */
public class UpdateChecker {
	private static final String TAG = "UpdateChecker";
	private static final String CHECK_URL = "http://srv.example/englishsquare/update.php/check";
	private static final String CHECK_CANCEL_ACTION = "com.dream.feverenglish.update.check_cancel_action";
	private static final String DOWNLOAD_START_ACTION = "com.dream.feverenglish.update.download_start_action";
	private static final String DOWNLOAD_EXCEPTION_ACTION = "com.dream.feverenglish.update.download_exception_action";
	private static final String DOWNLOAD_END_ACTION = "com.dream.feverenglish.update.download_end_action";
	private static final String NETWORK_ERROR = "网络连接失败!";
	private static final String CHECK_ERROR = "检测更新失败!";

	/**
	 * Called without a null check, so setOnCheckListener must come before clickUpdateCheck, and
	 * the download listener before any download broadcast arrives.
	 */
	private static OnCheckListener mOnCheckListener;
	private static OnDownloadListener mOnDownloadListener;
	/**
	 * Read when the dialog's arguments are built, so set it before the check.
	 */
	private static boolean mPopInstallActivity = false;
	private static String mVersionName;
	/**
	 * The application context rather than the activity, so the receiver is not tied to the
	 * activity that started the check.
	 */
	private static Context mAppContext;
	private static BroadcastReceiver mReceiver;
	/** The context mReceiver is registered on. */
	private static Context mReceiverContext;

	public static void setOnCheckListener(OnCheckListener listener) {
		mOnCheckListener = listener;
	}

	public static void setOnDownloadListener(OnDownloadListener listener) {
		mOnDownloadListener = listener;
	}

	/**
	 * Whether the install screen opens by itself once the download ends.
	 */
	public static void setPopInstallActivity(boolean popInstallActivity) {
		mPopInstallActivity = popInstallActivity;
	}

	/**
	 * The newest version name the last check got from the server.
	 */
	public static String getVersionName() {
		return mVersionName;
	}

	public static void clickUpdateCheck(final Activity activity) {
		mAppContext = activity.getApplicationContext();
		// Registered before onStart so the dialog's cancel and the download's broadcasts are
		// caught from the start; every error path below unregisters it again.
		registerReceiver();
		mOnCheckListener.onStart();
		if (!MyFactory.checkNetworkConnection(mAppContext)) {
			checkError(NETWORK_ERROR);
			return;
		}
		// The request blocks, so it runs on its own thread; the result goes back through a
		// main-looper Handler because onReply shows dialogs and starts activities.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final String body = HttpRequest.httpRequest(mAppContext, CHECK_URL, "GET", null, null);
				handler.post(new Runnable() {
					public void run() {
						// HttpRequest returns null on any failure, which is reported as a network
						// error.
						if (body == null) {
							checkError(NETWORK_ERROR);
						} else {
							onReply(activity, body);
						}
					}
				});
			}
		}).start();
	}

	private static void onReply(Activity activity, String body) {
		int versionCode;
		String updateInfo;
		String url;
		boolean force;
		int localCode;
		try {
			JSONObject json = new JSONObject(body);
			// A non-zero responseNo is a server-side error; its own message is shown, or
			// CHECK_ERROR when the reply has none.
			if (json.optInt("responseNo", 0) != 0) {
				checkError(json.optString("responseMsg", CHECK_ERROR));
				return;
			}
			versionCode = json.getInt("versionCode");
			mVersionName = json.getString("versionName");
			updateInfo = json.optString("updateInfo");
			url = json.getString("url");
			force = json.optBoolean("force", false);
			localCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, "bad check reply: " + e);
			checkError(CHECK_ERROR);
			return;
		}
		// e.g. server versionCode 12 against installed 11 is an update; 11 or lower is none.
		boolean hasUpdate = versionCode > localCode;
		if (hasUpdate) {
			if (force) {
				// Recorded before the choice below, so a forced version is noted whether it is
				// installed from the cache or downloaded.
				TimesSharedPreferences.getInstance(mAppContext).addForceUpdateInfo(versionCode);
			}
			// Only an exact version match installs; anything else, including an exception in the
			// cache check, leads to the dialog.
			if (cachedApkVersion(versionCode) == versionCode) {
				// That version is already whole in the cache: install it instead of downloading again.
				String path = UpdateApkCheck.getInstance().getFilePath(mAppContext);
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(install);
				unregisterReceiver();
			} else {
				Bundle args = new Bundle();
				args.putString("update_info", updateInfo);
				args.putString("data", url);
				args.putBoolean("force_update", force);
				args.putBoolean("popinstall", mPopInstallActivity);
				args.putString("version_code", String.valueOf(versionCode));
				args.putString("version_name", mVersionName);
				UpdateDialog dialog = new UpdateDialog();
				dialog.setArguments(args);
				dialog.show(activity.getFragmentManager(), "update_dialog");
			}
		} else {
			unregisterReceiver();
		}
		// Reached on both update branches and for no update, but not on the error paths, which
		// call onError instead.
		mOnCheckListener.onEnd(hasUpdate);
	}

	/**
	 * The version of the apk whole in the cache, -1 for a partial download, 0 for none.
	 */
	private static int cachedApkVersion(int versionCode) {
		try {
			return UpdateApkCheck.getInstance().getMaxApkVersion(mAppContext, versionCode);
		} catch (Exception e) {
			Log.e(TAG, "cache check failed: " + e);
			return 0;
		}
	}

	private static void checkError(String msg) {
		unregisterReceiver();
		mOnCheckListener.onError(msg);
	}

	private static void registerReceiver() {
		if (mReceiver != null && mReceiverContext == mAppContext) {
			return;// still registered from a check whose download has not ended
		}
		// One receiver handles all four actions; the three that end a check or a download
		// unregister it before calling the listener.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (CHECK_CANCEL_ACTION.equals(action)) {
					unregisterReceiver();
					mOnCheckListener.onCancel();
				} else if (DOWNLOAD_START_ACTION.equals(action)) {
					mOnDownloadListener.onStart();
				} else if (DOWNLOAD_EXCEPTION_ACTION.equals(action)) {
					unregisterReceiver();
					mOnDownloadListener.onError(intent.getStringExtra("downloadErrorMessage"));
				} else if (DOWNLOAD_END_ACTION.equals(action)) {
					unregisterReceiver();
					mOnDownloadListener.onEnd(intent.getStringExtra("downloadFilePath"));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(CHECK_CANCEL_ACTION);
		filter.addAction(DOWNLOAD_START_ACTION);
		filter.addAction(DOWNLOAD_EXCEPTION_ACTION);
		filter.addAction(DOWNLOAD_END_ACTION);
		mReceiverContext = mAppContext;
		mReceiverContext.registerReceiver(mReceiver, filter);
	}

	private static void unregisterReceiver() {
		// Null means nothing is registered, so repeat calls from several paths do nothing.
		if (mReceiver != null) {
			mReceiverContext.unregisterReceiver(mReceiver);
			mReceiver = null;
			mReceiverContext = null;
		}
	}
}
