/*
 * Stand-in for the Baidu analytics SDK (com.baidu.mobstat): instead of reporting to the analytics
 * service it logs each page (the activity's class name) and how long it stayed on screen.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatService {
	private static final String TAG = "StatService";

	/** Resume time (elapsed realtime, ms) of every page now on screen. */
	private static final Map<String, Long> sResumeTimes = new HashMap<String, Long>();

	public static synchronized void onResume(Context context) {
		String page = context.getClass().getName();
		sResumeTimes.put(page, SystemClock.elapsedRealtime());
		Log.i(TAG, "page start: " + page);
	}

	public static synchronized void onPause(Context context) {
		String page = context.getClass().getName();
		Long resumed = sResumeTimes.remove(page);
		if (resumed == null) {
			Log.w(TAG, "page end without start: " + page);
			return;
		}
		Log.i(TAG, "page end: " + page + ", on screen " + (SystemClock.elapsedRealtime() - resumed) + " ms");
	}
}
