/*
 * Returns the app's external cache folder, falling back to the internal one when external storage
 * is unavailable, and creates it if needed.
 */
package cn.dorvemex.feverenglish.update;

import android.content.Context;

import java.io.File;

/**
 * Where the downloaded apk is kept.
 */
public class StorageUtils {

	/**
	 * The external cache folder (the one UpdateApkCheck scans), else the internal cache folder;
	 * created when missing.
	 */
	public static File getCacheDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
