/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and either writes it as a
 * WAV file or passes the samples to the native MP3 encoder, according to the type fixed at
 * construction. start prepares the recorder, launches the thread and spins until the recorder
 * reports recording or the thread gives up. The thread reads chunks, hands bytes to an optional
 * listener, tracks the peak sample, and writes or encodes until the volatile mRunning flag is
 * cleared. stop clears that flag and joins the thread, whose finally block stops the recorder,
 * calls onStop and patches the WAV sizes. release frees the recorder, and getMaxAmplitude reads
 * and resets the peak.
 */
package com.dralatro.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dralatro.lame.Encode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MyRecorderWav {
	private static final String TAG ="MyRecorderWav";

	/**
	 * Chooses the branch taken in the capture loop: a Java-written WAV file or native MP3
	 * encoding.
	 */
	protected static final int TYPE_WAV = 1;
	protected static final int TYPE_MP3 = 2;
	protected static final int CHANNELS = 1;
	protected static final int BITRATE = 16;
	protected static final int SAMPLE_RATE = 16000;
	private static final int INTERVAL = 100;

	private int mType = 0;
	private AudioRecord mRecorder = null;
	private Thread mThread = null;
	private short[] mBuffer = null;
	/**
	 * Volatile because start and stop write it on the caller's thread while the worker reads it,
	 * and the worker clears it itself when it ends.
	 */
	private volatile boolean mRunning = false;
	private OnRecordListener mListener = null;
	/**
	 * Largest sample seen since the last getMaxAmplitude call; the signed comparison means
	 * negative samples never raise it above its starting 0.
	 */
	private int mMaxAmplitude = 0;

	/**
	 * Every callback runs on the capture thread, and the value returned by onStart is ignored.
	 */
	public interface OnRecordListener {
		int onStart();
		void onData(byte[] buffer, int size);
		void onStop();
	}

	protected MyRecorderWav(int type) {
		mType = type;
	}

	public MyRecorderWav() {
		this(TYPE_WAV);
	}

	/**
	 * Writes a 44-byte PCM WAV header with 0 in the size fields at offsets 4 and 40, which
	 * closeAndWriteEndOfFile fills in later. RandomAccessFile writes numbers big-endian, so each
	 * numeric field is byte-reversed to get RIFF's little-endian order, while the ASCII tags are
	 * written as they are.
	 */
	private RandomAccessFile openAndWriteFileHead(String filepath) throws IOException {
		File file = new File(filepath);
		// Opening in "rw" mode does not truncate, so without the delete a longer earlier file
		// would leave old bytes after the new data.
		if (file.exists()) {
			file.delete();
		}

		RandomAccessFile f = new RandomAccessFile(filepath, "rw");

		f.writeBytes("RIFF");
		f.writeInt(0);
		f.writeBytes("WAVE");
		f.writeBytes("fmt ");

		f.writeInt(Integer.reverseBytes(16));
		f.writeShort(Short.reverseBytes((short) 1)); // Audio format (1 = PCM)
		f.writeShort(Short.reverseBytes((short) 1)); // Number of channels (1
														// =mono, 2 = stereo)

		f.writeInt(Integer.reverseBytes(SAMPLE_RATE)); // Sample rate
		// 16000 samples per second times 2 bytes per mono sample gives 32000.
		f.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2)); // Byte Rate
		f.writeShort(Short.reverseBytes((short) 2)); // Block align
		f.writeShort(Short.reverseBytes((short) 16)); // Bits per sample
		f.writeBytes("data");
		f.writeInt(0);
		return f;
	}

	private void closeAndWriteEndOfFile(RandomAccessFile f) throws IOException {
		try {
			// Example: 32000 data bytes give a file length of 32044, so 32036 goes at offset 4 and
			// 32000 at offset 40.
			f.seek(4); // Write size to RIFF header
			f.writeInt(Integer.reverseBytes((int) (f.length() - 8)));

			f.seek(40); // Write size to Subchunk2Size field
			f.writeInt(Integer.reverseBytes((int) (f.length() - 44)));
		} finally {
			f.close();
		}
	}

	/**
	 * Packs each sample low byte first, so 0x1234 becomes 0x34 then 0x12. It converts the whole
	 * array whatever the last read returned, which is why callers pass size * 2 as the valid
	 * length; it also updates the peak.
	 */
	private byte[] shortsToBytes(short[] shorts) {
		int shortsSize = shorts.length;
		byte[] bytes = new byte[shortsSize * 2];
		for (int i = 0; i < shortsSize; i++) {
			mMaxAmplitude = (shorts[i] > mMaxAmplitude) ? shorts[i] : mMaxAmplitude;
			bytes[i * 2] = (byte) (shorts[i] & 0x000000FF);
			bytes[i * 2 + 1] = (byte) ((shorts[i] >> 8) & 0x000000FF);
		}

		return bytes;
	}

	/**
	 * Scans the whole buffer, so samples left over from an earlier, longer read still count toward
	 * the peak.
	 */
	private void checkMaxVaule(short[] shorts) {
		int shortsSize = shorts.length;
		for (int i = 0; i < shortsSize; ++i) {
			mMaxAmplitude = shorts[i] > mMaxAmplitude ? shorts[i]: mMaxAmplitude;
		}
	}

	/**
	 * Returns 0 once the recorder reports recording, and -1 for a null path or when the worker
	 * ends before recording begins.
	 */
	public int start(final String outPath) {
		if (outPath == null) {
			return -1;
		}
		// The buffer holds at least 1600 samples, or the platform minimum if that is larger, and
		// the same number sizes the AudioRecord.
		final int count = 1600; // 100ms 0f 16kHz
		// 1600 short(2byte): 3200byte / (16kHz * 2byte): 100ms
		int minBufferSize = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int bufferSize = minBufferSize;
		if (bufferSize <= count) {
			bufferSize = count;
		}

		// Ends any previous recording thread, and frees its recorder, before this one replaces
		// the shared recorder, buffer and flags.
		stop();
		// stop leaves mRecorder set, so the old recorder is released here before it is replaced.
		if (mRecorder != null) {
			mRecorder.release();
		}
		mBuffer = new short[bufferSize];
        Log.d(TAG, "#recorder new AudioRecord() 0 AAA:  " + bufferSize + "  ##   " + minBufferSize);
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
        Log.d(TAG, "#recorder.startRecording() : " + mRecorder);
        if(mRecorder != null) {
            if (mType == TYPE_MP3) {
                // In MP3 mode the native encoder receives the output path, and Java opens no file.
                Encode.setPath(outPath);
            }
            mMaxAmplitude = 0;
            mThread = new Thread() {
                public void run() {
                    RandomAccessFile file = null;
                    try {
                        mRunning = true;
                        // The file is opened first: if it cannot be, recording never starts and
                        // start returns -1.
                        if (mType == TYPE_WAV) {
                            file = openAndWriteFileHead(outPath);
                            if (file == null) {
                                return;
                            }
                        }
                        mRecorder.startRecording();

                        if (mListener != null) {
                            mListener.onStart();
                        }

                        // Drop the first samples after the recording starts
                        int discardSize = count;
                        // Throws away 100 ms of samples, and stops early if a read returns zero or
                        // an error code.
                        while (discardSize > 0) {
                            int needSize = (mBuffer.length < discardSize) ? mBuffer.length : discardSize;
                            int readSize = mRecorder.read(mBuffer, 0, needSize);
                            if (readSize > 0) {
                                discardSize -= readSize;
                            } else {
                                break;
                            }
                        }

                        do {
                            // Ends when stop clears the flag or when the recorder reports stopped.
                            if (!mRunning
                                    || mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                                mRecorder.stop();
                                break;
                            }
                            int size = 0;
                            if ((size = mRecorder.read(mBuffer, 0, mBuffer.length)) > 0) {
                                if (mListener != null) {
                                    // The listener gets bytes for the whole buffer, but only the
                                    // first size * 2 of them are from this read.
                                    mListener.onData(shortsToBytes(mBuffer), size * 2);
                                }

                                checkMaxVaule(mBuffer);
                                if (mType == TYPE_MP3) {
									Log.i(TAG,"write mp3 file Encode.encodeData()");
                                    // size is the count of samples read; a negative result ends
                                    // the thread, and its finally clears mRunning.
                                    int ret = Encode.encodeData(mBuffer, size);
                                    if (ret < 0) {
                                        Log.w(TAG,"encodeData fail, exit this thread");
                                        break;
                                    }
                                } else {
                                    // Only the bytes produced by this read are written.
                                    file.write(shortsToBytes(mBuffer), 0, size * 2);
                                }
                            }
                        } while (mRunning);
                    } catch (IOException e) {
                        // cleanup is done in finally
                    } finally {
                        try {
                            // Clearing the flag here lets the wait loop in start and the check in
                            // stop see that the thread has ended.
                            mRunning = false;
                            if (mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                                mRecorder.stop();
                            }

                            if (mListener != null) {
                                mListener.onStop();
                            }

                            if (file != null) {
                                // The sizes are patched only after the recorder has stopped, so
                                // the file length is final.
                                closeAndWriteEndOfFile(file);
                            }

                        } catch (IOException e) {
                            Log.i(TAG,"finally IOException");
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Set before the thread starts so the wait loop below cannot exit before the worker
            // runs.
            mRunning = true;
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();

            // Yields until recording begins, or until the worker clears mRunning because it
            // failed.
            while (mRunning && mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Thread.yield();
            }

            return (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) ? 0
                    : (-1);
        }
        return  -1;
	}

	public boolean isRecording() {
		return mRunning;
	}
	
	/**
	 * join waits until the worker's finally has run, so onStop has been called and the WAV header
	 * patched before this returns.
	 */
	public void stop() {
		if (mRunning) {
			try {
				mRunning = false;
				mThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG,"[stop] " + e.getMessage());
			}
		}

		// Runs even when no thread was active, so any existing recorder is stopped.
		if (mRecorder != null) {
			mRecorder.stop();
		}
	}

	/**
	 * Leaves mRecorder null, so later stop calls skip the recorder and the next start creates a
	 * new one.
	 */
	public void release() {
		if (mRecorder != null) {
			stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void setOnRecordListener(OnRecordListener listener) {
		mListener = listener;
	}

	/**
	 * Read and reset, so each call returns the peak since the previous call; for samples 120, -900
	 * and 300 it returns 300, then 0 until new data arrives.
	 */
	public int getMaxAmplitude() {
		int maxAmplitude = mMaxAmplitude;
		mMaxAmplitude = 0;
		return maxAmplitude;
	}
}
