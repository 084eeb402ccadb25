/*
 * Records a known tone through MyRecorderWav, checks the WAV file it writes byte by byte, then
 * plays that file with MyPlayer on the paused main looper. The recorder reads from a
 * ShadowAudioRecord source that serves the heard array once, in order. The player's timing is
 * driven by idleFor, which advances the looper clock, so completion is seen only once the media's
 * 500 ms have played.
 */
package com.dralatro.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.MyFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

public class RecorderPlayerTest extends AppTestBase {

	@Test
	public void wavRecorderWritesWhatItHeardAndPlayerPlaysPausesStops() throws Exception {
		// 1600 samples the recorder drops, then 0.2 s rising from -1600 to 1599
		final short[] heard = new short[1600 + 3200];
		for (int i = 0; i < 3200; i++) {
			heard[1600 + i] = (short) (i - 1600);
		}
		final int[] read = new int[1];
		// Reads are synchronized on read because the recorder's thread calls this source while the
		// test thread polls read[0]; once the array is used up it returns 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				synchronized (read) {
					int n = Math.min(size, heard.length - read[0]);
					System.arraycopy(heard, read[0], data, offset, n);
					read[0] += n;
					return n;
				}
			}
		});
		String path = MyFactory.getApPath() + "test.wav";
		MyRecorderWav recorder = new MyRecorderWav();
		// A null path is refused with -1 and no recording starts.
		assertEquals(-1, recorder.start(null));
		assertEquals(0, recorder.start(path));
		assertTrue(recorder.isRecording());
		// Waits at most 500 × 10 ms, 5 s, for every sample to be taken.
		for (int i = 0; i < 500 && read[0] < heard.length; i++) {
			Thread.sleep(10);
		}
		recorder.stop();
		assertFalse(recorder.isRecording());
		assertEquals(1599, recorder.getMaxAmplitude());
		// The second call gives 0, so reading the maximum resets it.
		assertEquals(0, recorder.getMaxAmplitude());

		byte[] wav = Files.readAllBytes(new File(path).toPath());
		// A 44-byte header plus the 3200 kept samples at 2 bytes each, 6400 bytes; the first 1600
		// samples are not written.
		assertEquals(44 + 6400, wav.length);
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8 bytes, 6444 − 8 = 6436 here.
		assertEquals(wav.length - 8, b.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16000, b.getInt(24));
		// A byte rate of 32000 at 16000 Hz means 2 bytes per sample frame.
		assertEquals(32000, b.getInt(28));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(6400, b.getInt(40));
		for (int i = 0; i < 3200; i++) {
			assertEquals(heard[1600 + i], b.getShort(44 + 2 * i));
		}
		// a second start frees the first microphone
		AudioRecord first = ReflectionHelpers.getField(recorder, "mRecorder");
		assertEquals(0, recorder.start(path));
		// Starting again while a recorder exists releases the old AudioRecord, which is then
		// uninitialized.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
		recorder.stop();

		// the player: 500 ms of media (AppTestBase)
		MyPlayer player = new MyPlayer();
		final int[] completed = new int[1];
		player.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				completed[0]++;
			}
		});
		player.start(path);
		assertTrue(player.isPlaying());
		idleFor(300);
		player.pause();
		assertFalse(player.isPlaying());
		// While paused the clock moves 1000 ms and no completion is reported; after resuming, 300
		// + 250 = 550 ms of play passes the 500 ms length and completion is reported once.
		idleFor(1000);
		assertEquals(0, completed[0]);
		player.start();
		assertTrue(player.isPlaying());
		idleFor(250);
		assertEquals(1, completed[0]);
		assertFalse(player.isPlaying());

		player.start(path);
		player.stop();
		assertFalse(player.isPlaying());
		// After stop, start() without a path does not play, and the count stays at 1.
		player.start();
		assertFalse(player.isPlaying());
		idleFor(1000);
		assertEquals(1, completed[0]);
		player.release();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
