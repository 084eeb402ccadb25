/*
 * Plays one sound file at a time through a single MediaPlayer. start(path) resets the player,
 * loads the file and plays it from the beginning, and the other calls act on whatever is loaded.
 * mPrepared lets resume and stop reach the player only while a source is prepared.
 */
package com.dralatro.speech;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Owns one MediaPlayer that plays sound files. A file that won't play is logged, not thrown.
 */
public class MyPlayer {
	private static final String TAG = "MyPlayer";
	private MediaPlayer mPlayer = new MediaPlayer();
	private boolean mPrepared = false;

	// 从头播放文件
	public void start(String path) {
		try {
			mPlayer.reset();
			// Cleared before loading, so if setDataSource or prepare throws, start() and stop()
			// skip the unprepared player.
			mPrepared = false;
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPrepared = true;
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "[start] " + path + " fail: " + e);
		}
	}

	// 继续播放
	public void start() {
		if (mPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public void stop() {
		if (mPrepared) {
			mPlayer.stop();
			mPrepared = false;
		}
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public void release() {
		mPlayer.release();
	}

	public void setPlayOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
	}
}
