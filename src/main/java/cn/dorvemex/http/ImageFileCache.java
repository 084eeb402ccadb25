/*
 * Stores bitmaps as PNG files in a cache folder under MyFactory.getApPath() and reads them back by
 * name. getDirectory creates the folder whenever it is missing, so either method works on first
 * use.
 */
package cn.dorvemex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.dorvemex.feverenglish.MyFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloaded images kept as files under getApPath() + "cache/image/".
 */
public class ImageFileCache {
	private static final String DIR_CACHE_IMAGE = "cache/image/";

	// 没有缓存返回null
	public Bitmap getImage(String name) {
		File file = new File(getDirectory(), name);
		// A missing file gives null without any decode attempt.
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void saveBitmap(Bitmap bitmap, String name) {
		try {
			FileOutputStream out = new FileOutputStream(new File(getDirectory(), name));
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e("ImageFileCache", "[saveBitmap] " + name + " fail");
		}
	}

	private static File getDirectory() {
		// The app path is joined directly to the relative folder, so it has to end with a
		// separator.
		File dir = new File(MyFactory.getApPath() + DIR_CACHE_IMAGE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
