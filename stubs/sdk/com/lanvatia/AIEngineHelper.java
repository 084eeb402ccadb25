/*
 * Stand-in for the speech engine SDK's file helper (com.lanvatia.AIEngineHelper): copies a named
 * asset of the app into the app's files folder once (a .zip is unpacked into a folder named after
 * it, without ".zip") and returns that file or folder, or null when the app ships no such asset.
 */
package com.lanvatia;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AIEngineHelper {
	private static final String TAG = "AIEngineHelper";

	public static File extractProvisionOnce(Context context, String name) {
		return extractOnce(context, name);
	}

	public static File extractResourceOnce(Context context, String name) {
		return extractOnce(context, name);
	}

	private static File extractOnce(Context context, String name) {
		boolean zip = name.endsWith(".zip");
		File target = new File(context.getFilesDir(), zip ? name.substring(0, name.length() - 4) : name);
		InputStream in;
		try {
			// The asset is looked up every time: only what the app ships is returned.
			in = context.getAssets().open(name);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "no asset " + name);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "cannot open asset " + name + ": " + e);
			return null;
		}
		try {
			if (!target.exists()) {
				if (zip) {
					unzip(in, target);
				} else {
					copy(in, target);
				}
			}
			return target;
		} catch (IOException e) {
			Log.e(TAG, "cannot extract " + name + ": " + e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static void unzip(InputStream in, File folder) throws IOException {
		File tmp = new File(folder.getPath() + ".tmp");
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			File file = new File(tmp, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				copy(zin, file);
			}
		}
		tmp.mkdirs();
		// Renamed when complete, so a broken unpack is redone next time.
		if (!tmp.renameTo(folder)) {
			throw new IOException("cannot rename " + tmp + " to " + folder);
		}
	}
}
