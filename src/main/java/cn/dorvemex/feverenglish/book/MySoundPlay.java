/*
 * Plays a sequence of sounds through MyPlayer in one of two modes, chosen by the check mAdr ==
 * null && mResAdr == 0. In file mode, from the path constructor, sound n is the file idenPath + n
 * + ".mp3". In resource mode, each address is read as bytes from FileFactory and written to
 * tmp.mp3 before playing. The player's completion callback runs playCurSndEnd, which reports the
 * finished index to the listener and starts the next sound when playAfter was set. The pause flags
 * hold that step back until resume().
 */
package cn.dorvemex.feverenglish.book;

import android.media.MediaPlayer;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.myfile.FileFactory;

import com.dralatro.speech.MyPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MySoundPlay {
	private MyPlayer mPlayer = null;
	
	/**
	 * mCount is the number of addresses and stays 0 in file mode.
	 */
	private int mCount = 0;
	
	private int mIndex = 0;
	private int[] mAdr;
	private String mSoundFile = null;
	
	private int mResAdr = 0;
	
	/**
	 * pause() sets mNeedPause even when nothing is playing. It blocks playCurSndEnd from advancing
	 * until resume() clears it.
	 */
	private boolean mNeedPause = false;

	/**
	 * mIsPause is true only if pause() actually paused the player, so resume() knows to restart
	 * it.
	 */
	private boolean mIsPause = false;

	private boolean mIsPlaying = false;

	private boolean mNeedPlayNext = false;
	
	public interface OnSoundCompletionListener {
		void onComplete(int index);
	}
	private OnSoundCompletionListener mListener = null;
	
	public MySoundPlay(int resAdr, int[] adr) {
		init(resAdr, adr);
	}
	
	public MySoundPlay(String idenPath) {
		mSoundFile = idenPath;
		init(0, null);
	}
	
	private void init(int resAdr, int[] adr) {
		mPlayer = new MyPlayer();
		mPlayer.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playCurSndEnd();
			}
		});
		mAdr = adr;
		mResAdr = resAdr;
		if(adr != null) {
			mCount = adr.length;
		}
		mIndex = 0;
	}

	/**
	 * 设置播放结束时的回调监听器
	 * @param listener
	 */
	protected void setOnSoundCompletionListener(OnSoundCompletionListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * 从头开始全部播放
	 */
	protected void start() {
		mIndex = 0;
		// In file mode this starts at 0.mp3; in resource mode it starts at the first address.
		if( mAdr == null && mResAdr==0){
			start( mIndex, true);
		}else{
			start(mAdr[mIndex], true);
		}
	}
	/**
	 * 播放单个指定声文件
	 * 
	 * @param adr 要播放的声音文件地址
	 * @param playAfter true:播放后面的声文件 false:只播放adr指定的声文件
	 */
	protected void start(int adr, boolean playAfter) {
		// Stopping first clears both pause flags, so an earlier pause() cannot hold back the new
		// sound.
		stop();
		mIsPlaying = true;
		mNeedPlayNext = playAfter;
		if( mAdr == null && mResAdr==0){
			// In file mode adr is the sound's number, which the listener is given.
			mIndex = adr;
			mPlayer.start(mSoundFile + adr + ".mp3");
		}else{
			FileFactory fileFac = FileFactory.getInstance();
			// The read position is the base, plus the address, plus 12. For example, resAdr 100
			// and adr 5 read sound 117.
			byte[] data = fileFac.getSoundByteArray(mResAdr + adr + 12);//获取原声文件
			// Every resource-mode sound is written to the same tmp.mp3, overwriting the one
			// before.
			String filename = MyFactory.getApPath() + "tmp.mp3";
			File file = new File(filename);
			try {
				file.createNewFile();
				OutputStream bufOut = new FileOutputStream(file);
				bufOut.write(data);
				bufOut.flush();
				bufOut.close();
				mPlayer.start(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止播放
	 */	
	protected void stop() {
		mIsPlaying = false;
		mIsPause = false;
		mNeedPause = false;
		if(mPlayer != null) {
			mPlayer.stop();
		}
	}
	/**
	 * 暂停
	 */
	protected void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mIsPause = true;
		} else {
			mIsPause = false;
		}
		mNeedPause = true;
	}
	
	public boolean isPlaying() {
		return mPlayer!=null ? mPlayer.isPlaying():false;
	}
	
	/**
	 * 恢复播放
	 */
	protected void resume() {
		// If the player itself was paused, it simply continues. If the pause came when nothing was
		// playing, for example between sounds, the held completion step runs now so the sequence
		// goes on.
		if ( mPlayer != null && mIsPause ) {
			mPlayer.start();
		} else if (mNeedPause) {
			mNeedPause = false;
			playCurSndEnd();
		}
		mNeedPause = false;
	}
	
	protected void release() {
		mPlayer.release();
	}
	
	/**
	 * 播放结束，播放下一声文
	 */
	private void playCurSndEnd() {
		// mIsPlaying makes sure each start is completed only once, and mNeedPause defers the step
		// while paused.
		if (mIsPlaying && !mNeedPause) {
			mIsPlaying = false;
			if (mListener != null) {
				mListener.onComplete(mIndex);
			}

			// File mode goes on only if playAfter was true, and stops at the first missing
			// number; with 0.mp3 and 1.mp3 present but no 2.mp3, two sounds play.
			if( mAdr == null && mResAdr==0){
				mIndex++;
				File file = new File(mSoundFile + mIndex + ".mp3");
				if ( mNeedPlayNext && file.exists() && file.isFile() ){
					start( mIndex, mNeedPlayNext);
				}
			}else{
				// Resource mode stops after the last address. With 3 addresses, indexes 0, 1 and 2
				// play and then it stops.
				if ( mNeedPlayNext && ++mIndex < mCount) {
					start( mAdr[mIndex], mNeedPlayNext);
				}		
			}
		}
	}
}
