/*
 * Static helpers the screens share: the data folder on external storage, network state, file
 * names, a size-bounded trim of files by suffix, sp-to-pixel conversion and the user's head image.
 * removeCache gathers matching files recursively through listFiles, sums their sizes and, only
 * when over the bound, deletes the oldest first.
 */
package cn.dorvemex.feverenglish;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ImageView;

import cn.dorvemex.http.MyUrlConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers shared by the screens: the app's data folder, network state, file names and the
 * user's head image.
 */
public class MyFactory {
	private static final String AP_DIR = "FeverEnglish/";
	/** removeCache trims a folder only once its files with the suffix pass this many bytes. */
	private static final long CACHE_MAX_SIZE = 50L * 1024 * 1024;
	private static final int[] DEFAULT_HEADS = { R.drawable.changehead_default0, R.drawable.changehead_default1,
			R.drawable.changehead_default2, R.drawable.changehead_default3 };

	// 程序数据目录，以'/'结尾
	public static String getApPath() {
		// Each call checks and creates the folder, so callers can write to the returned path at
		// once; the result always ends with '/' so a bare name can be appended.
		File dir = new File(Environment.getExternalStorageDirectory(), AP_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// "a/b/c.rdg" gives "c.rdg"
	public static String getFilename(String path) {
		// With no '/', lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// name is relative to getApPath()
	public static boolean exist(String name) {
		return new File(getApPath() + name).isFile();
	}

	/**
	 * The folder also holds the users' works, so it is only trimmed: past CACHE_MAX_SIZE the least
	 * recently modified files with the suffix are deleted until it is below the bound again.
	 */
	public static void removeCache(String dir, String suffix) {
		List<File> files = new ArrayList<File>();
		listFiles(new File(dir), suffix, files);
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		// At or below 50 MiB nothing is deleted, e.g. 40 MiB of matching files stays untouched.
		if (size <= CACHE_MAX_SIZE) {
			return;
		}
		// Oldest modification time first, so the least recently changed files are deleted first.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Stops once the running total is at or under the bound: from 60 MiB with 4 MiB oldest
		// files, three are deleted, leaving 48 MiB.
		for (int i = 0; i < files.size() && size > CACHE_MAX_SIZE; i++) {
			size -= files.get(i).length();
			files.get(i).delete();
		}
	}

	// files with the suffix in dir and its sub folders
	private static void listFiles(File dir, String suffix, List<File> found) {
		File[] children = dir.listFiles();
		// listFiles gives null for a non-folder or an unreadable one, which ends that branch
		// quietly.
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				listFiles(f, suffix, found);
			} else if (f.getName().endsWith(suffix)) {
				found.add(f);
			}
		}
	}

	public static int sp2px(Context context, float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * "0" to "3" are the default heads; a longer value is a path or URL whose image is shown when
	 * it is cached; anything else shows head_default.
	 */
	public static void setHeadBitmap(ImageView view, String avatar) {
		// A single digit 0 to 3 indexes DEFAULT_HEADS, e.g. "2" picks changehead_default2.
		if (avatar != null && avatar.length() == 1 && avatar.charAt(0) >= '0' && avatar.charAt(0) <= '3') {
			view.setImageResource(DEFAULT_HEADS[avatar.charAt(0) - '0']);
			return;
		}
		// Null, empty and single characters outside 0 to 3 skip the lookup and fall to
		// head_default, as does a lookup that finds nothing.
		Bitmap bitmap = (avatar != null && avatar.length() > 1) ? MyUrlConnection.findLocalImage(avatar) : null;
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(R.drawable.head_default);
		}
	}
}
