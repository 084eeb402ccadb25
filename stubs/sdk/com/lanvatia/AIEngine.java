/*
 * Stand-in for the speech engine SDK (com.lanvatia.AIEngine) and its scoring cloud. It checks no
 * licence (AISpeech's own provision check stays in force). An engine keeps one session at a time:
 * aiengine_start reads request.refText and request.coreType; the fed audio (16-bit little-endian
 * PCM, mono, 16 kHz) is kept, and after each feed the voice-activity status is answered,
 * {"vad_status":N}: 0 until a voiced frame has come, 1 while voice goes on, 2 (once, then no more)
 * when voice has been followed by a second of unvoiced frames; aiengine_stop scores that audio and
 * answers one {"result":"<json>"} message. Each engine answers its messages in order on a thread of
 * its own, never on the thread that feeds or stops it.
 *
 * Scoring: 20 ms frames louder than -45 dBFS count as voiced. The span from the first to the last
 * voiced frame is split into as many equal parts as refText has words; a part's level maps the RMS
 * of its voiced frames from -50..-20 dBFS to 0..100, and its score is that level scaled down when
 * fewer than half its frames are voiced. Sentence: overall = mean word score, accuracy = mean level,
 * integrity = share of words scoring 60 or more, fluency = overall less the spread (standard
 * deviation) of the word scores; info.snr = voiced power over the power of the other frames in dB
 * ("0" when nothing is voiced), info.tipId 0, or 1 when nothing is voiced. Word: pron = overall =
 * score of the whole span.
 */
package com.lanvatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class AIEngine {
	private static final String TAG = "AIEngine";

	public static final int MESSAGE_TYPE_JSON = 1;
	public static final int MESSAGE_TYPE_BIN = 2;

	public interface aiengine_callback {
		int run(byte[] id, int type, byte[] data, int size);
	}

	private static final int SAMPLE_RATE = 16000;
	private static final int FRAME = SAMPLE_RATE / 50; // 20 ms
	private static final double VOICED_DB = -45;
	private static final double VOICED_POWER = Math.pow(10, VOICED_DB / 10);
	/** Unvoiced frames after voice that end it: one second. */
	private static final int END_SILENCE_FRAMES = 50;
	private static final double LEVEL_LOW_DB = -50;
	private static final double LEVEL_HIGH_DB = -20;
	/** Power of one step of 16-bit audio, relative to full scale: the floor for the noise. */
	private static final double LSB_POWER = 1.0 / (32768.0 * 32768.0);

	private static class Session {
		String id;
		String refText;
		String coreType;
		aiengine_callback callback;
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		/** The part of a frame fed so far, for the voice-activity test. */
		byte[] frame = new byte[FRAME * 2];
		int frameFill;
		int vadStatus;
		int silentFrames;

		/** Keeps the audio and runs the voice-activity test on each frame it completes, until 2. */
		void feed(byte[] data, int size) {
			audio.write(data, 0, size);
			for (int i = 0; i < size && vadStatus != 2; i++) {
				frame[frameFill++] = data[i];
				if (frameFill == frame.length) {
					frameFill = 0;
					if (power(frame, 0) >= VOICED_POWER) {
						vadStatus = 1;
						silentFrames = 0;
					} else if (vadStatus == 1 && ++silentFrames >= END_SILENCE_FRAMES) {
						vadStatus = 2;
					}
				}
			}
		}
	}

	private static class Engine {
		JSONObject cfg;
		Session session;
		/** The engine's own thread, which answers every message in order. */
		final ExecutorService answers = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AIEngine");
				t.setDaemon(true);
				return t;
			}
		});
	}

	private static final Map<Long, Engine> sEngines = new HashMap<Long, Engine>();
	private static long sNextHandle = 1;

	/** Writes this device's id (kept in the app's preferences) into id, NUL-terminated. */
	public static int aiengine_get_device_id(byte[] id, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("aiengine", Context.MODE_PRIVATE);
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("device_id", deviceId).commit();
		}
		return putString(id, deviceId);
	}

	/** A new engine for the JSON cfg; 0 when cfg is not JSON. */
	public static long aiengine_new(String cfg, Context context) {
		Engine engine = new Engine();
		try {
			engine.cfg = new JSONObject(cfg);
		} catch (JSONException e) {
			Log.e(TAG, "aiengine_new: bad cfg: " + e.getMessage());
			return 0;
		}
		synchronized (sEngines) {
			long handle = sNextHandle++;
			sEngines.put(handle, engine);
			return handle;
		}
	}

	public static int aiengine_delete(long engine) {
		Engine e;
		synchronized (sEngines) {
			e = sEngines.remove(engine);
		}
		if (e == null) {
			return -1;
		}
		e.answers.shutdown();
		return 0;
	}

	/** Starts a session (replacing an unfinished one); writes its id into id. 0 ok, -1 on error. */
	public static int aiengine_start(long engine, String cfg, byte[] id, aiengine_callback callback) {
		Engine e = engine(engine);
		if (e == null) {
			return -1;
		}
		Session session = new Session();
		try {
			JSONObject request = new JSONObject(cfg).getJSONObject("request");
			session.refText = request.optString("refText", "");
			session.coreType = request.getString("coreType");
		} catch (JSONException ex) {
			Log.e(TAG, "aiengine_start: bad cfg: " + ex.getMessage());
			return -1;
		}
		session.id = UUID.randomUUID().toString().replace("-", "");
		session.callback = callback;
		synchronized (e) {
			e.session = session;
		}
		putString(id, session.id);
		return 0;
	}

	public static int aiengine_feed(long engine, byte[] data, int size) {
		Engine e = engine(engine);
		if (e == null) {
			return -1;
		}
		Session session;
		int status;
		synchronized (e) {
			session = e.session;
			if (session == null) {
				return 0;
			}
			boolean ended = session.vadStatus == 2;
			session.feed(data, size);
			if (ended) {
				return 0; // 2 was answered already
			}
			status = session.vadStatus;
		}
		answer(e, session, "{\"vad_status\":" + status + "}");
		return 0;
	}

	/** Ends the active session and answers its result; without one it does nothing. */
	public static int aiengine_stop(long engine) {
		Engine e = engine(engine);
		if (e == null) {
			return -1;
		}
		Session session;
		synchronized (e) {
			session = e.session;
			e.session = null;
		}
		if (session == null) {
			return 0;
		}
		String result;
		try {
			result = score(session);
		} catch (JSONException ex) {
			// Only non-finite numbers make org.json throw, and the scores are all integers.
			throw new IllegalStateException(ex);
		}
		answer(e, session, result);
		return 0;
	}

	private static Engine engine(long handle) {
		synchronized (sEngines) {
			return sEngines.get(handle);
		}
	}

	private static int putString(byte[] buffer, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
		int n = Math.min(bytes.length, buffer.length - 1);
		System.arraycopy(bytes, 0, buffer, 0, n);
		buffer[n] = 0;
		return n;
	}

	/** Queues the message for the engine's thread; a deleted engine answers no more. */
	private static void answer(Engine e, final Session session, String json) {
		final byte[] data = json.getBytes(StandardCharsets.UTF_8);
		try {
			e.answers.execute(new Runnable() {
				@Override
				public void run() {
					session.callback.run(session.id.getBytes(StandardCharsets.US_ASCII), MESSAGE_TYPE_JSON, data, data.length);
				}
			});
		} catch (RejectedExecutionException ex) {
			Log.w(TAG, "engine deleted, message dropped: " + json);
		}
	}

	/** Mean power, relative to full scale, of 20 ms frame f of the audio. */
	private static double power(byte[] pcm, int f) {
		double sum = 0;
		for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
			double v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) / 32768.0;
			sum += v * v;
		}
		return sum / FRAME;
	}

	/** Words of the reference text, trimmed of punctuation. */
	private static List<String> words(String refText) {
		List<String> words = new ArrayList<String>();
		for (String token : refText.trim().split("\\s+")) {
			String word = token.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static String score(Session session) throws JSONException {
		byte[] pcm = session.audio.toByteArray();
		int samples = pcm.length / 2;
		int frames = samples / FRAME;
		// Mean power of every frame, relative to full scale.
		double[] power = new double[frames];
		for (int f = 0; f < frames; f++) {
			power[f] = power(pcm, f);
		}
		int first = -1, last = -1;
		double signal = 0, noise = 0;
		int voiced = 0;
		for (int f = 0; f < frames; f++) {
			if (power[f] >= VOICED_POWER) {
				if (first < 0) {
					first = f;
				}
				last = f;
				signal += power[f];
				voiced++;
			} else {
				noise += power[f];
			}
		}
		int snr = 0;
		if (voiced > 0) {
			signal /= voiced;
			noise = frames > voiced ? noise / (frames - voiced) : 0;
			snr = (int) Math.max(0, Math.round(10 * Math.log10(signal / Math.max(noise, LSB_POWER))));
		}

		List<String> words = words(session.refText);
		boolean sentence = !"en.word.score".equals(session.coreType);
		int parts = sentence ? Math.max(1, words.size()) : 1;
		int[] scores = new int[parts];
		int[] levels = new int[parts];
		if (voiced > 0) {
			int span = last - first + 1;
			for (int p = 0; p < parts; p++) {
				int from = first + p * span / parts;
				int to = first + (p + 1) * span / parts;
				double sum = 0;
				int n = 0;
				for (int f = from; f < to; f++) {
					if (power[f] >= VOICED_POWER) {
						sum += power[f];
						n++;
					}
				}
				if (n == 0) {
					continue;
				}
				double db = 10 * Math.log10(sum / n);
				double level = Math.min(1, Math.max(0, (db - LEVEL_LOW_DB) / (LEVEL_HIGH_DB - LEVEL_LOW_DB))) * 100;
				double activity = (double) n / (to - from);
				levels[p] = (int) Math.round(level);
				scores[p] = (int) Math.round(level * Math.min(1, activity / 0.5));
			}
		}
		double mean = 0, meanLevel = 0;
		int good = 0;
		for (int p = 0; p < parts; p++) {
			mean += scores[p];
			meanLevel += levels[p];
			if (scores[p] >= 60) {
				good++;
			}
		}
		mean /= parts;
		meanLevel /= parts;
		double variance = 0;
		for (int p = 0; p < parts; p++) {
			variance += (scores[p] - mean) * (scores[p] - mean);
		}
		double spread = Math.sqrt(variance / parts);
		int overall = (int) Math.round(mean);

		JSONObject inner = new JSONObject();
		inner.put("overall", overall);
		inner.put("wavetime", samples * 1000L / SAMPLE_RATE);
		if (sentence) {
			inner.put("accuracy", (int) Math.round(meanLevel));
			inner.put("integrity", words.isEmpty() ? 0 : good * 100 / words.size());
			inner.put("fluency", new JSONObject().put("overall", (int) Math.max(0, Math.round(mean - spread))));
			inner.put("info", new JSONObject().put("tipId", voiced > 0 ? 0 : 1).put("snr", snr));
			JSONArray details = new JSONArray();
			for (int w = 0; w < words.size(); w++) {
				details.put(new JSONObject().put("char", words.get(w)).put("score", scores[w]));
			}
			inner.put("details", details);
		} else {
			inner.put("pron", overall);
		}
		Log.i(TAG, "session " + session.id + " scored " + samples + " samples: " + inner);
		return new JSONObject().put("result", inner.toString()).toString();
	}
}
