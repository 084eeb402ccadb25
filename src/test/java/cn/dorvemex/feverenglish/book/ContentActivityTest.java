/*
 * Runs a unit's recite flow. The activity plays each sentence's sound, shows a dialog and a
 * countdown radar, records each sentence through AISpeech and scores it. Under test the speech
 * licence check fails, so behindTheCheck plants an engine, a recorder and a fake microphone
 * through reflection. Mic hands each new AudioRecord the next synthetic take from take. speak and
 * awaitHeard alternate between advancing the paused main looper and waiting for the engine's own
 * thread, counting scores from OnSpeechListener log lines. Results are checked on views, private
 * fields, the local database, saved recordings and the point value reported by the stub server.
 */
package cn.dorvemex.feverenglish.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.http.SoundFileCache;
import cn.dorvemex.myfile.FileFactory;
import cn.dorvemex.myview.ContentView;

import com.dralatro.speech.MyRecorderWav;
import com.lanvatia.AIEngine;
import com.lanvatia.AISpeech;
import com.open.radar.RadarView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class ContentActivityTest extends AppTestBase {

	/** The microphone: each recording (a new AudioRecord) reads the next take, then nothing. */
	private static class Mic implements ShadowAudioRecord.AudioRecordSourceProvider {
		private final MyRecorderWav recorder;
		private final List<short[]> takes = new ArrayList<short[]>();
		/**
		 * The AudioRecord currently being served; a different instance means a new recording has
		 * started.
		 */
		private AudioRecord record;
		private short[] take;
		/**
		 * How many samples of the current take have been handed out so far.
		 */
		private int read;
		/**
		 * The number of recordings started, which heard compares with the number of scored takes.
		 */
		private int recordings;

		Mic(MyRecorderWav recorder) {
			this.recorder = recorder;
		}

		synchronized void say(short[]... more) {
			takes.addAll(Arrays.asList(more));
		}

		@Override
		public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
			// get can be called more than once for the same AudioRecord, and only a new instance
			// moves on to the next take.
			if (audioRecord != record) {
				record = audioRecord;
				recordings++;
				// When no take is queued, the recording gets an empty take, and every read returns
				// 0.
				take = takes.isEmpty() ? new short[0] : takes.remove(0);
				read = 0;
			}
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					synchronized (Mic.this) {
						// Once the take is used up, n is 0 and the code falls through to the
						// sleep.
						int n = Math.min(size, take.length - read);
						System.arraycopy(take, read, data, offset, n);
						read += n;
						if (n > 0) {
							return n;
						}
					}
					// The sleep happens outside the lock, so say and heard are not blocked, and it
					// keeps a blocking reader from spinning on zero-length reads.
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return 0;
				}
			};
		}

		/** Takes are waiting, or a recording runs. */
		synchronized boolean busy() {
			return !takes.isEmpty() || recorder.isRecording();
		}

		/** The recording has read its whole take, or none runs and the engine has scored each. */
		synchronized boolean heard() {
			if (recorder.isRecording()) {
				// The recorder's private mRecorder field must be the AudioRecord this Mic serves,
				// so a take read by an earlier recording does not count.
				return ReflectionHelpers.getField(recorder, "mRecorder") == record && read >= take.length;
			}
			return scored() == recordings;
		}
	}

	/** The takes that the engine has scored. */
	private static int scored() {
		int scored = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OnSpeechListener")) {
			// Each "[onResult]" line marks one scored take; other lines, such as init errors, are
			// ignored.
			scored += item.msg.startsWith("[onResult]") ? 1 : 0;
		}
		return scored;
	}

	/**
	 * A take: the 1600 samples the recorder drops, then 0.32 s of a 400 Hz tone per level given
	 * (0..100 on the engine's -50..-20 dBFS scale; -1 is silence).
	 */
	private static short[] take(int... levels) {
		// Each level adds 5120 samples, which is 0.32 s at the 16000 samples per second used
		// below. For example, take(75, 75) holds 1600 + 2 × 5120 = 11840 samples.
		short[] s = new short[1600 + levels.length * 5120];
		for (int p = 0; p < levels.length; p++) {
			if (levels[p] >= 0) {
				// Level L gives -50 + 0.3·L dBFS, and the √2 factor turns that RMS level into the
				// sine's peak. For example, L = 75 gives -27.5 dBFS and a peak of about 1954,
				// while L = 100 gives -20 dBFS and a peak of about 4634, well within the short
				// range.
				double peak = 32768 * Math.pow(10, (-50 + levels[p] * 0.3) / 20) * Math.sqrt(2);
				for (int i = 0; i < 5120; i++) {
					s[1600 + p * 5120 + i] = (short) Math.round(peak * Math.sin(2 * Math.PI * 400 * i / 16000));
				}
			}
		}
		return s;
	}

	/** Home → cover → Catalog → the unit at position. */
	private ContentActivity openUnit(int position) {
		GridView grid = openCatalog(login(DEMO_PHONE, DEMO_PASSWORD));
		// The real cell view is passed so the grid's click listener sees the same view a user tap
		// would give it.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return next(ContentActivity.class);
	}

	/** Sets up what AISpeech's init makes behind the licence check, once init has failed it. */
	private Mic behindTheCheck(ContentActivity content) {
		// The first listener log appears once init has finished and failed, so the fields planted
		// below are not set before init has run.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("OnSpeechListener").isEmpty();
			}
		});
		AISpeech speech = ReflectionHelpers.getField(content, "mAiSpeech");
		// A new engine goes into engine_online, the field a working init would have filled.
		ReflectionHelpers.setField(speech, "engine_online", AIEngine.aiengine_new("{\"appKey\": \"test\"}", content));
		MyRecorderWav recorder = new MyRecorderWav();
		// The new recorder reports to the same listener AISpeech registered, so recordings reach
		// the speech code as usual.
		recorder.setOnRecordListener(ReflectionHelpers.<MyRecorderWav.OnRecordListener>getField(speech, "mOnRecordListener"));
		ReflectionHelpers.setField(speech, "mRecorder", recorder);
		// External storage is given room so storage queries on it see free space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Mic mic = new Mic(recorder);
		ShadowAudioRecord.setSourceProvider(mic);
		return mic;
	}

	private void waitGone(final Dialog dialog) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.tips_message)).getText().toString();
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper's clock, running everything due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Sounds (4 × 500 ms), then dialog 5 and the radar. */
	private void listenThenRadar() {
		// Covers the four 500 ms sounds, after which the latest dialog is the one shown before the
		// radar.
		idleFor(2000);
		waitGone(ShadowDialog.getLatestDialog());
	}

	/** Lets the rings run while the microphone is heard, until every take was recorded and scored. */
	private static void speak(Mic mic) throws InterruptedException {
		// Each pass waits for the engine, then moves the clock 100 ms so rings and timers go on.
		// The 600-pass limit is a minute of simulated time.
		for (int i = 0; mic.busy(); i++) {
			assertTrue("the takes are recorded within a minute", i < 600);
			awaitHeard(mic);
			idleFor(100);
		}
		// The last take's result may still be pending after busy turns false, so it is awaited and
		// the main looper drained once more.
		awaitHeard(mic);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the recording to read its take, or for the engine, on its own thread, to score it. */
	private static void awaitHeard(Mic mic) throws InterruptedException {
		// This limit is five seconds of real time, because the engine scores on its own thread and
		// not on the looper clock.
		long end = System.currentTimeMillis() + 5000;
		while (!mic.heard()) {
			assertTrue("the recording reads its take", System.currentTimeMillis() < end);
			Thread.sleep(2);
			// Idling lets callbacks the engine thread posts to the main thread run while waiting.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void tap(View view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a sentence open, then returns its popup's buttons: [play, record]. */
	private static Rect[] popup(ContentView sentence) {
		// A tap near the sentence's top-left corner opens its popup, and the idle lets the popup
		// lay out.
		tap(sentence, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// The button rectangles are read only after the popup is open, since they are set then.
		return new Rect[] { ReflectionHelpers.<Rect>getField(sentence, "mRcPlay"),
				ReflectionHelpers.<Rect>getField(sentence, "mRcRecord") };
	}

	private static ContentView sentence(ContentActivity content, int index) {
		// mViews holds every sentence row, including rows the list no longer shows.
		View[] rows = ReflectionHelpers.getField(content, "mViews");
		return (ContentView) rows[index].findViewById(R.id.viewContent);
	}

	private static void assertResult(ContentActivity content, String score, String percent, int badge) {
		assertEquals(View.VISIBLE, content.findViewById(R.id.layoutRanking).getVisibility());
		assertEquals(score, ((TextView) content.findViewById(R.id.tvScore)).getText().toString());
		assertEquals(percent, ((TextView) content.findViewById(R.id.tvRanking)).getText().toString());
		ImageView level = (ImageView) content.findViewById(R.id.imgLevel);
		assertEquals(badge, shadowOf(level.getDrawable()).getCreatedFromResId());
	}

	private static int points() throws Exception {
		InputStream in = new URL("http://srv.example/englishsquare/user.php/getuserinfo?uid=1001").openStream();
		String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The stub server reports the demo user's points under data.point_value.
		return new JSONObject(reply).getJSONObject("data").getInt("point_value");
	}

	private void waitPoints(final int expected) {
		// Points are sent in the background, so the value is polled until it matches.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return points() == expected;
			}
		});
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void asRunSoundsPlayInTurnThenTheLicenceErrorKeepsRecordingOff() throws Exception {
		ContentActivity content = openUnit(0);
		Dialog intro = ShadowDialog.getLatestDialog();
		assertEquals("准备好了吗？我们要开始啦~", message(intro));
		waitGone(intro);
		// The extra 250 ms lets the first sound start, so tmp.mp3 already holds it.
		idleFor(250);
		for (String tone : new String[] { "tone1", "tone2", "tone1", "tone2" }) {
			// Each sound in turn is copied to tmp.mp3 in the order tone1, tone2, tone1, tone2, and
			// the next one is due 500 ms later.
			assertArrayEquals(tone, bytes("stubs/server/data/english900/" + tone + ".mp3"),
					bytes(MyFactory.getApPath() + "tmp.mp3"));
			idleFor(500);
		}
		Dialog start = ShadowDialog.getLatestDialog();
		assertEquals("现在到你背书了喔！", message(start));
		// The time the start dialog appears is the base for the countdown's length.
		long shown = SystemClock.uptimeMillis();
		waitGone(start);
		View radar = content.findViewById(R.id.radarView);
		while (radar.getVisibility() == View.VISIBLE) {
			idleFor(10);
		}
		// a three-second countdown; started again before its end, the first count goes
		assertTrue(SystemClock.uptimeMillis() - shown >= 3000);
		RadarView radarView = (RadarView) radar;
		// Starting twice must remove the first runnable from the first handler, or two countdowns
		// would tick at once.
		radarView.start(3);
		Handler first = ReflectionHelpers.getField(radarView, "mHandler");
		Runnable tick = ReflectionHelpers.getField(radarView, "mRunnable");
		radarView.start(3);
		assertFalse(first.hasCallbacks(tick));
		radarView.stop();
		// a laid-out row given another sentence lays it out anew
		ContentView row = sentence(content, 0);
		// The row has already been laid out, so the layout request below comes from setContent.
		assertFalse(row.isLayoutRequested());
		row.setContent(ReflectionHelpers.<List<FileFactory.Sentence>>getField(
				ReflectionHelpers.getField(content, "mDialogInfo"), "sents").get(1));
		assertTrue(row.isLayoutRequested());

		// The first listener log is the init error code 3, the licence failure this test runs
		// with.
		assertEquals("[onInitError] code=3", ShadowLog.getLogsForTag("OnSpeechListener").get(0).msg);
		AISpeech speech = ReflectionHelpers.getField(content, "mAiSpeech");
		String recording = SoundFileCache.getPath("english900", FileFactory.getInstance().getSectAdr(), 0);
		// Without an engine, start returns START_UNINIT, and even six seconds later nothing is
		// recording, no file is written, and the position stays at 0.
		assertEquals(AISpeech.START_UNINIT, speech.start("Hello", recording));
		idleFor(6000);
		assertFalse(speech.isRecoding());
		assertFalse(new File(recording).exists());
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(content, "mPosition"));
		assertEquals(View.INVISIBLE, content.findViewById(R.id.layoutRanking).getVisibility());
	}

	@Test
	public void reciteScoresRetriesShowsTheResultSavesAndRedoes() throws Exception {
		final ContentActivity content = openUnit(0);
		Mic mic = behindTheCheck(content);
		int before = points();
		// the second sentence is not heard
		mic.say(take(75, 75), take(-1), take(75, 75), take(75, 75));
		waitGone(ShadowDialog.getLatestDialog());
		listenThenRadar();
		// while the run goes on, a passed sentence keeps its row
		ListView list = (ListView) content.findViewById(R.id.listContent);
		// The first scored take shows the run has started; the list must still have all four rows
		// then.
		for (int i = 0; scored() == 0; i++) {
			assertTrue("the first take is scored within a minute", i < 600);
			awaitHeard(mic);
			idleFor(100);
		}
		assertEquals(4, list.getAdapter().getCount());
		speak(mic);

		// After the run only the failed second sentence is left, and its eight word scores are all
		// zero.
		assertEquals(1, list.getAdapter().getCount());
		assertSame(sentence(content, 1).getParent(), list.getChildAt(0));
		assertArrayEquals(new int[8], ReflectionHelpers.<int[]>getField(sentence(content, 1), "mScore"));
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals("有句子背错了喔,来纠正它吧~", message(wrong));
		waitGone(wrong);

		Rect[] buttons = popup(sentence(content, 1));
		// The play button plays the second sentence's sound, tone2, which is over after 600 ms.
		tap(sentence(content, 1), buttons[0].centerX(), buttons[0].centerY());
		MySoundPlay sound = ReflectionHelpers.getField(content, "mSoundPlay");
		assertTrue(sound.isPlaying());
		assertArrayEquals(bytes("stubs/server/data/english900/tone2.mp3"), bytes(MyFactory.getApPath() + "tmp.mp3"));
		idleFor(600);
		assertFalse(sound.isPlaying());

		// The first character of the saved scores is unit 0's earlier rank; '0' means no earlier
		// rank, which earns full points.
		char rank = MySharedPreferences.getInstance(content).mSaveInfo.Scroes.charAt(0);
		// 21 s after the last recording, a take that ends in a second of silence stops by itself
		AISpeech speech = ReflectionHelpers.getField(content, "mAiSpeech");
		ReflectionHelpers.setField(speech, "starttime", System.nanoTime() - 21000000000L);
		// Two loud words, then four silent blocks: 1.28 s of silence after the speech.
		mic.say(take(75, 75, -1, -1, -1, -1));
		tap(sentence(content, 1), buttons[1].centerX(), buttons[1].centerY());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content.findViewById(R.id.layoutRanking).getVisibility() == View.VISIBLE;
			}
		});
		// 7 + 7 + 7 + 7 of 40
		assertResult(content, "28", "70%", R.drawable.ranking_a);
		// 28 points for a first rank, otherwise half of 28, which is 14.
		waitPoints(before + (rank == '0' ? 28 : 14));

		List<DataInfo.WorkInfo> works = MyDatabase.getInstance(content).queryWorks("1001");
		assertEquals(1, works.size());
		assertEquals("english900.rdg", works.get(0).filename);
		assertEquals(FileFactory.getInstance().getSectAdr(), works.get(0).sectAdr);
		assertEquals(1, works.get(0).dialog);
		for (int i = 0; i < 4; i++) {
			// Each of the four recordings must be longer than a 44-byte WAV header, so it holds
			// some audio.
			assertTrue(new File(SoundFileCache.getPath("english900", works.get(0).sectAdr, i)).length() > 44);
		}
		final File share = new File(MyFactory.getApPath() + "sharefile.png");
		// The share image is written in the background, so this polls up to 100 times, moving the
		// clock 50 ms and sleeping 10 ms real time on each pass.
		for (int i = 0; i < 100 && share.length() == 0; i++) {
			idleFor(50);
			Thread.sleep(10);
		}
		assertTrue(share.length() > 0);

		// Redo hides the result, brings back all four rows, and starts the sounds again.
		content.findViewById(R.id.btnRedo).performClick();
		assertEquals(View.INVISIBLE, content.findViewById(R.id.layoutRanking).getVisibility());
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(sound.isPlaying());
		// Full level on every word scores 10 per sentence, so 40, which is 100% and the S badge.
		mic.say(take(100, 100), take(100, 100), take(100, 100), take(100, 100));
		listenThenRadar();
		speak(mic);
		assertResult(content, "40", "100%", R.drawable.ranking_s);
		// the unit was ranked before: half the score
		waitPoints(before + (rank == '0' ? 28 : 14) + 20);
	}

	@Test
	public void aChosenSoundFilePlaysAloneAndIsTheOneReported() throws Exception {
		String path = MyFactory.getApPath() + "work";
		for (int i = 0; i < 3; i++) {
			// Three empty files named work0 to work2 are enough for the player to pick one by
			// index.
			new File(path + i + ".mp3").createNewFile();
		}
		MySoundPlay sound = new MySoundPlay(path);
		final List<Integer> ended = new ArrayList<Integer>();
		sound.setOnSoundCompletionListener(new MySoundPlay.OnSoundCompletionListener() {
			public void onComplete(int index) {
				ended.add(index);
			}
		});
		sound.start(1, false);
		idleFor(1500);
		// Only index 1 is reported, and no other file plays after it.
		assertEquals(Arrays.asList(1), ended);
	}

	@Test
	public void retryGivesUpAfterThreeFailedTriesWhoseScoreCounts() throws Exception {
		ContentActivity content = openUnit(0);
		Mic mic = behindTheCheck(content);
		// Level 65 passes the first, third and fourth sentences, while the silent take fails the
		// second.
		mic.say(take(65, 65), take(-1), take(65, 65), take(65, 65));
		waitGone(ShadowDialog.getLatestDialog());
		listenThenRadar();
		speak(mic);

		ContentView second = sentence(content, 1);
		Rect record = popup(second)[1];
		// Two silent retries each fail, and the row stays with no result yet.
		for (int i = 0; i < 2; i++) {
			mic.say(take(-1));
			tap(second, record.centerX(), record.centerY());
			speak(mic);
			assertEquals(View.VISIBLE, ((View) second.getParent()).getVisibility());
			assertEquals(View.INVISIBLE, content.findViewById(R.id.layoutRanking).getVisibility());
		}
		// half the words loud, half quiet: 67, a failure
		mic.say(take(100, 100, 100, 100, 33, 33, 33, 33));
		tap(second, record.centerX(), record.centerY());
		speak(mic);
		// The eight word scores are exactly the levels given: (4 × 100 + 4 × 33) / 8 = 66.5, about
		// 67, still a failure. After the third failed try the result is shown anyway.
		assertArrayEquals(new int[] { 100, 100, 100, 100, 33, 33, 33, 33 },
				ReflectionHelpers.<int[]>getField(second, "mScore"));
		// 6 + 6 + 6 + 6 of 40 is 60%, still B
		assertResult(content, "24", "60%", R.drawable.ranking_b);
	}
}
