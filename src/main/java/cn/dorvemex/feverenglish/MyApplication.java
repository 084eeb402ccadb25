/*
 * On app start, loads the saved settings and, only while they still mark a first run, copies the
 * built-in book from the assets into the folder from MyFactory.getApPath(), then clears the mark
 * and saves it so later starts skip the copy.
 */
package cn.dorvemex.feverenglish;

import android.app.Application;
import android.util.Log;

import cn.dorvemex.data.MySharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On the first run copies the built-in book from the assets into the app's data folder.
 */
public class MyApplication extends Application {
	private static final String BUILTIN_BOOK = "english900.rdg";

	@Override
	public void onCreate() {
		super.onCreate();
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		preferences.readInfo();
		if (preferences.mSaveInfo.isFirst) {
			try {
				InputStream in = getAssets().open(BUILTIN_BOOK);
				OutputStream out = new FileOutputStream(MyFactory.getApPath() + BUILTIN_BOOK);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				// Cleared only after a full copy; an IOException leaves isFirst set, so the next
				// start tries again.
				preferences.mSaveInfo.isFirst = false;
				preferences.saveInfo();
			} catch (IOException e) {
				Log.e("MyApplication", "copy " + BUILTIN_BOOK + " fail", e);
			}
		}
	}
}
