/*
 * Stores and reads back per-thread download progress in a private SharedPreferences file, one int
 * per thread under a key built from apk name, version and thread id. getData scans every entry and
 * rebuilds the map by prefix, save and update both write the given entries, and delete removes
 * only that apk and version's keys.
 */
package cn.dorvemex.feverenglish.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved progress of an apk download (thread id -> bytes done), kept per apk name and version
 * in the SharedPreferences file "download_progress" under keys apkName_version_threadId.
 */
public class DownLoadSavePrg {
	private static final String PREFS_NAME = "download_progress";
	private SharedPreferences mPreferences;

	public DownLoadSavePrg(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String prefix(String apkName, String version) {
		// e.g. "app" and "2.1" give "app_2.1_", so thread 3 is stored under "app_2.1_3".
		return apkName + "_" + version + "_";
	}

	/**
	 * The saved progress of that apk and version, empty when none.
	 */
	public Map<Integer, Integer> getData(String apkName, String version) {
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		String prefix = prefix(apkName, version);
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(prefix) && entry.getValue() instanceof Integer) {
				String threadId = key.substring(prefix.length());
				// Only all-digit suffixes are taken, so a key such as "app_2.1_x_0" of another
				// version sharing the prefix is skipped.
				if (threadId.matches("\\d+")) {
					data.put(Integer.valueOf(threadId), (Integer) entry.getValue());
				}
			}
		}
		return data;
	}

	public void save(String apkName, String version, Map<Integer, Integer> map) {
		put(apkName, version, map);
	}

	public void update(String apkName, String version, Map<Integer, Integer> map) {
		put(apkName, version, map);
	}

	public void delete(String apkName, String version) {
		String prefix = prefix(apkName, version);
		SharedPreferences.Editor editor = mPreferences.edit();
		for (String key : mPreferences.getAll().keySet()) {
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	private void put(String apkName, String version, Map<Integer, Integer> map) {
		String prefix = prefix(apkName, version);
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			// Writes only the given entries; threads missing from the map keep their old values.
			editor.putInt(prefix + entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
