/*
 * Records a learner reading a word or sentence and has a native scoring engine (AIEngine) rate it,
 * reporting progress and scores through OnSpeechListener. The constructor queues engine creation
 * on a single worker thread and reports the outcome through mHandler. start() validates state and
 * input, picks word or sentence mode, and starts MyRecorderWav, whose listener starts an engine
 * session and feeds it audio. Engine callbacks go through getResult, which tracks voice-activity
 * status and timeouts or parses scores with makeResult; mCallBack then posts start or result
 * messages. Scores stay in string fields for the getters until the next start, and release() tears
 * everything down.
 */
package com.lanvatia;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.dralatro.speech.MyRecorderWav;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AISpeech {
	/**
	 * Free bytes needed on external storage before a session starts: 5 × 1024 × 1024 = 5,242,880.
	 */
	private static final int MIN_SPACE_LEFT = 5 * 1024 * 1024;
	public static final int MAX_READ_TIME = 20000;// 单次最长录音时间，20s
	/**
	 * getResult compares this with the milliseconds elapsed since starttime, for both the no-sound
	 * check and the timeout check.
	 */
	public static final int MAX_WAIT_TIME = 20000;// 单次评测最多等待时间
	/**
	 * Codes returned by start(); startRecorde checks in this order: uninitialised, already
	 * running, empty input, too little space, too long, recorder failure, then success.
	 */
	public final static int START_SUCCESS = 0, // 启动成功
			START_UNINIT = 1, // 未初始化
			START_RUNING = 2, // 正在录音
			START_EMPTYString = 3, // 评测语句为空
			START_NOSPACE = 4, // 空间不足
			START_TOOLONG = 5, // 评测语句过长
			START_FAIL = 6, // 引擎启动失败
			START_RECORDFAIL = 7;// 录音启动失败

	/**
	 * Sent as msg.arg1 with MSG_WHAT_INIT; only ARG_INIT_SUCCESS reaches onInitSuccess, and any
	 * other value goes to onInitError unchanged.
	 */
	public final static int ARG_INIT_SUCCESS = 1, // 初始化成功
			ARG_INIT_ERROR_ENGIN = 2, // 引擎初始化失败
			ARG_INIT_ERROR_LISENCE = 3; // 引擎注册失败

	/**
	 * Passed to onResult as errId; mCallBack picks one per finished session.
	 */
	public final static int ARG_RESULT_NORMAL = 4, // 有评测结果
			ARG_RESULT_ERROR_SENTENCE = 5, // 评测出错
			ARG_RESULT_ERROR_NOREGISTER = 6, // 引擎已被注销
			ARG_RESULT_ERROR_REQUEST = 7, // 引擎繁忙
			ARG_RESULT_ERROR_NETWORK = 8, // 网络不可用
			ARG_RESULT_WRN_NOSOUND = 9, // 没有录音
			ARG_RESULT_WRN_TIMEOUT = 10; // 评测超时

	private String TAG = "AISpeech"; // 调试用
	public final static String VERSION = "RBPhone_1.0"; // 版本号

	/*************** 内部常量 *****************/
	private static final String TYPE_START_RECORD = "AIS_Start_Record",
			TYPE_ERROR_STRING = "AIS_Error_String",
			TYPE_ERROR_NOREGEDIT = "AIS_Error_NoRegedit",
			TYPE_ERROR_NONetWork = "AIS_Error_NoNetWork",
			TYPE_ERROR_concurrency = "AIS_Error_concurrency";

	private String mKeyApp = "YOUR_APP_KEY";
	private String mKeysecret = "YOUR_SECRET_KEY";
	/**
	 * Limit in characters on the raw input, checked before sanitising.
	 */
	private static final int MAX_SENT_SIZE = 256;

	private Context mContext; // app context

	private MyRecorderWav mRecorder = null; // wave record
	/**
	 * Handle from aiengine_new; 0 means not created or already released, and init, startRecorde,
	 * stop and release all gate on it.
	 */
	private long engine_online = 0; // on line engine handle

	private static final int MSG_WHAT_INIT = 1;
	private static final int MSG_WHAT_START = 2;
	private static final int MSG_WHAT_RESULT = 3;

	private String deviceId = ""; // 用户标识id

	/**
	 * One thread, so queued tasks run in order; release() shuts it down, and init is only called
	 * from the constructor.
	 */
	private ExecutorService workerThread = Executors.newFixedThreadPool(1);

	/**
	 * System.nanoTime() of the first vad_status 0 in a session; 0 means none seen yet, so the next
	 * status 0 reports the recording start.
	 */
	private long starttime;
	/**
	 * Either "word" or "sent", set by startRecorde; it selects the request type in onStart and the
	 * parsing branch in makeResult.
	 */
	String typeString = "word";// 评测题型单词还是句子


	private String aisString = ""; // 评测单词/句子
	private String mOverall = ""; // 总分
	private String mAccuracy = ""; // 准确率
	private String mIntegrity = ""; // 完整度
	private String mFluency = ""; // 流利度
	private String mTipId = "";

	/**
	 * Raw "details" array from a sentence result; it is empty after a word result, and
	 * getWordsScore and getWordsDetail parse it on demand.
	 */
	private String m_jsonDetail = ""; // 得分详情

	/**
	 * Set by a successful start or a start report, cleared by stop() or any other non-empty engine
	 * result; while it is true startRecorde returns START_RUNING.
	 */
	private boolean bRun = false; // 上次执行状态

	/**
	 * Set by getResult when the limit passes, and cleared by mCallBack when it labels the next
	 * result, so exactly one result is reported as no-sound.
	 */
	private boolean mIsNoSound = false;
	private boolean mIsTimeOut = false;

	/**
	 * Copy of engine_online taken when a session starts; the recorder's onStop and onData use this
	 * copy.
	 */
	private long engin_in = 0;

	// 对外回调的接口定义
	public interface OnSpeechListener {
		void onInitSuccess();

		void onInitError(int error);

		void onStart();

		void onResult(int errId);
	}

	private OnSpeechListener mOnSpeechListener = null;

	// 注册对外接口回调
	public void setOnSpeechListener(OnSpeechListener l) {
		// One listener at a time; a later call replaces the earlier one, and null silences all
		// callbacks.
		mOnSpeechListener = l;
	}

	public AISpeech(Context context) {
		Log.i(TAG, VERSION);
		mContext = context;
		// 内部消息处理，线程通信使用
		mHandler = new Handler() {
			// A Handler built without a Looper argument binds to the constructing thread's Looper,
			// so listener methods run on that thread; messages sent before a listener is set are
			// dropped.
			@Override
			public void handleMessage(Message msg) {

				if (mOnSpeechListener != null) {
					switch (msg.what) {
					case MSG_WHAT_INIT:
						if (msg.arg1 == ARG_INIT_SUCCESS)
							mOnSpeechListener.onInitSuccess();
						else
							mOnSpeechListener.onInitError(msg.arg1);
						break;
					case MSG_WHAT_START:
						mOnSpeechListener.onStart();
						break;
					case MSG_WHAT_RESULT:
						mOnSpeechListener.onResult(msg.arg1);
						break;
					default:
						break;
					}
				}
			}

		};
		// Called after mHandler is assigned, because the worker task posts its result through it.
		init();
	}

	/**
	 * Field initialisers run before the constructor body, so this null never overwrites the
	 * Handler built there.
	 */
	private Handler mHandler = null;

	/*************** 私有方法 *****************/

	// 私有初始化方法
	private void init() {
		// 开一个新线程，在里面初始化引擎
		runOnWorkerThread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSG_WHAT_INIT;

				// 初始化引擎
				if (engine_online == 0) {
					// 获取用户标识id,用于初始化用户、设备信息
					byte[] byteID = new byte[1024];
					AIEngine.aiengine_get_device_id(byteID, mContext);
					// trim() strips the zero padding left in the 1024-byte buffer, since NUL
					// counts as whitespace for trim.
					deviceId = new String(byteID).trim();
					Log.d(TAG, "deviceId: " + deviceId);

					// 释放注册文件（只需要初始化获取一次）
					File file_isuc = AIEngineHelper.extractProvisionOnce(
							mContext, "aiengine.provision");
					// 释放vad文件（只需要初始化获取一次）
					File file_vad = AIEngineHelper.extractResourceOnce(
							mContext, "vad.zip");
					// If either extracted file is missing, no engine is created, and the worker
					// reports ARG_INIT_ERROR_LISENCE.
					if (file_isuc == null || file_vad == null) {
						msg.arg1 = ARG_INIT_ERROR_LISENCE;
						mHandler.sendMessage(msg);
						return;
					}
					// 初始化所需的配置参数
					String cfg_init = String
							.format(
									"{\"appKey\": \"%s\", \"secretKey\": \"%s\", \"provision\": \"%s\", "
											+
											" \"vad\": {\"enable\": 1, \"res\": \"%s\""
											+
											", \"speechLowSeek\": 40, \"sampleRate\": 16000, \"strip\": 0}, " +
											"\"cloud\": {\"server\": \"http://s-edu.api.lanvatia.com/api/v3.0/score\"," +
											"\"connectTimeout\": 10, \"serverTimeout\": 15}" +
											"}",
									mKeyApp, mKeysecret,
									file_isuc.getAbsolutePath(),
									new File(file_vad, "vad.0.8.bin")
											.getAbsolutePath());
					// The VAD sample rate of 16000 in this config matches the audio sampleRate
					// that onStart sends with each request.
					engine_online = AIEngine.aiengine_new(cfg_init, mContext);
					if (engine_online == 0) {
						msg.arg1 = ARG_INIT_ERROR_ENGIN;
						mHandler.sendMessage(msg);
						return;
					}

				}
				// 录音设备初始化
				if (mRecorder == null)
					mRecorder = new MyRecorderWav();
				// Attached on every init, so the recorder drives the engine through
				// mOnRecordListener.
				mRecorder.setOnRecordListener(mOnRecordListener);

				// Success is posted once mRecorder is assigned, so start() works right after
				// onInitSuccess.
				msg.arg1 = ARG_INIT_SUCCESS;
				mHandler.sendMessage(msg);
			}
		});
	}

	// 私有录音回调
	private MyRecorderWav.OnRecordListener mOnRecordListener = new MyRecorderWav.OnRecordListener() {
		@Override
		public int onStart() {
			// Example: "sent" yields coreType "en.sent.score" and res "eng.snt.g4", while "word"
			// yields "en.word.score" and "eng.wrd.g4"; aisString is spliced into refText raw,
			// which works because startRecorde already replaced quotes and backslashes.
			String coreType = "en." + typeString + ".score";

			String resType;
			if (typeString.equals("word")) {
				resType = "wrd";
			} else {
				resType = "snt";
			}
			// 引擎启动所需的配置参数
			String sCfg = "{\"vadEnable\": 1, \"volumeEnable\": 0, "
					+ "\"coreProvideType\": \"cloud\", "
					+ "\"app\": {\"userId\": \"" + "user-id" + "\"}, "
					+ "\"audio\": {\"audioType\": \"wav\", \"channel\": 1, \"sampleBytes\": 2, \"sampleRate\": 16000}, "
					+ "\"request\": {\"coreType\": \"" + coreType + "\", "
					+ "\"res\":\"eng." + resType
					+ ".g4\", \"robust\":0, \"refText\": \"" + aisString
					+ "\", \"rank\": 100}}";

			// 用于接收本次评测的id
			byte[] id = new byte[64];
			// The engine's return code is handed back to the recorder; the session id written into
			// id is not read here.
			int nStart = AIEngine.aiengine_start(engine_online, sCfg, id,
					mCallBack);
			engin_in = engine_online;
			Log.i(TAG, "engine input: " + aisString);
			Log.d(TAG, "engine start: " + nStart);
			return nStart;
		}

		@Override
		public void onStop() {
			// Uses the handle saved at session start rather than engine_online.
			AIEngine.aiengine_stop(engin_in);
		}

		@Override
		public void onData(byte data[], int size) {
			AIEngine.aiengine_feed(engin_in, data, size);
		}
	};

	// 私有评测回调
	private AIEngine.aiengine_callback mCallBack = new AIEngine.aiengine_callback() {
		@Override
		public int run(byte[] id, int type, byte[] data, int size) {
			// An empty string from getResult means nothing to report, and then no message is
			// posted.
			String result = getResult(type, data, size);

			Message msg;
			if (!result.isEmpty()) {
				msg = new Message();
				msg.what = MSG_WHAT_RESULT;
				// Cleared for every non-empty result and set again only for the start report, so a
				// finished session frees start().
				bRun = false;
				if (result.equals(TYPE_START_RECORD)) {
					bRun = true;
					msg.what = MSG_WHAT_START;
					mHandler.sendMessage(msg);
				} else {
					// [3] 所有的请求都结束的状态[到此状态后面回调不可以设置bRun状态为真]
					if (result.equals(TYPE_ERROR_STRING)) {
						msg.arg1 = ARG_RESULT_ERROR_SENTENCE;
					} else if (result.equals(TYPE_ERROR_NOREGEDIT)) {
						// The registration, network and concurrency errors stop recorder and
						// engine here as well, while a sentence error relies on the stop() already
						// done in makeResult.
						stop();
						msg.arg1 = ARG_RESULT_ERROR_NOREGISTER;
					} else if (result.equals(TYPE_ERROR_NONetWork)) {
						Log.e("aiengine_callback", "[run] TYPE_ERROR_NONetWork");
						stop();
						msg.arg1 = ARG_RESULT_ERROR_NETWORK;
					} else if (result.equals(TYPE_ERROR_concurrency)) {
						stop();
						msg.arg1 = ARG_RESULT_ERROR_REQUEST;
					} else if (mIsNoSound == true) {
						msg.arg1 = ARG_RESULT_WRN_NOSOUND;
						mIsNoSound = false;
					} else if (mIsTimeOut == true) {
						mIsTimeOut = false;
						msg.arg1 = ARG_RESULT_WRN_TIMEOUT;
					} else {
						msg.arg1 = ARG_RESULT_NORMAL;
					}
					mHandler.sendMessage(msg);
				}
			}
			return 0;
		}
	};

	// 格式化回调数据
	private String getResult(int type, byte[] data, int size) {
		// Returns "" or one of the TYPE_* strings for mCallBack; binary messages always yield "".
		String _result = "";
		if (type == AIEngine.MESSAGE_TYPE_JSON) {
			String result = new String(data, 0, size).trim();
			// 返回数据
			try {
				// Status messages carry vad_status, and a JSON message without it makes getInt
				// throw, so it falls into the catch and is parsed as a score or an error.
				JSONObject json = new JSONObject(result);
				// 录音状态
				int vad_status = json.getInt("vad_status");

				if (vad_status == 0) {

					// Example: status 0 at time t sets starttime and reports the start; another
					// status 0 at t + 21 s gives 21000 > 20000, stops the session, and flags
					// no-sound once.
					if (starttime == 0) {
						_result = TYPE_START_RECORD;
						starttime = System.nanoTime();
					} else {

						long endtime = System.nanoTime();
						if (endtime > starttime && starttime != 0) {
							if ((((endtime - starttime) / 1000000) > MAX_WAIT_TIME)
									&& (mIsNoSound == false)) {
								Log.w(TAG, "检测到没有录音 超时 : \n" + _result);
								stop();
								mIsNoSound = true;
							}
						}
					}
				} else {
					// Status 1 uses the same 20 s test but flags a timeout, with no once-only
					// guard.
					if (1 == vad_status) {

						long endtime = System.nanoTime();
						if (endtime > starttime && starttime != 0) {
							if ((((endtime - starttime) / 1000000) > MAX_WAIT_TIME)) {
								Log.w(TAG, "20s timeout:   "
										+ ((endtime - starttime) / 1000000));
								stop();
								mIsTimeOut = true;
							}
						}

					} else {

						// vad_status:2
						if (2 == vad_status) {
							Log.w(TAG, "XXXWWW 2222222 : ");

							// Setting starttime to a non-zero value means a later status 0 is not
							// reported as a new start; the 500 ms sleep blocks the engine's
							// callback thread.
							starttime = System.nanoTime();
							stop();
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
						}
					}
				}

			} catch (JSONException e) {
				// 评测结果
				_result = makeResult(result);
			}

		} else if (type == AIEngine.MESSAGE_TYPE_BIN) {
			// 返回语音数据
			Log.e(TAG, "TYPE_BIN");
		}

		return _result;
	}

	private void runOnWorkerThread(Runnable runnable) {
		workerThread.execute(runnable);
	}

	/**
	 * Counts available bytes on external storage as blocks × block size.
	 */
	private static long getAvailableSize() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		StatFs fileStats = new StatFs(path);
		fileStats.restat(path);
		// The cast to long comes before the multiply; for example, 1,000,000 blocks × 4096 =
		// 4,096,000,000 would overflow int.
		return (long) fileStats.getAvailableBlocks() * fileStats.getBlockSize();
	}

	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss, or returns " no time " if formatting
	 * throws.
	 */
	public static String GetSysTime() {

		String st;
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(
					System.currentTimeMillis());
			st = sDateFormat.format(curDate);
		} catch (Exception e) {
			e.printStackTrace();
			st = " no time ";
		}
		return st;
	}

	// 正式启动录音评测
	private int startRecorde(String input, String path) {
		// The earlier checks return before any state changes, so a failed start leaves the
		// previous scores readable.
		if (mRecorder == null || engine_online == 0 || mCallBack == null
				|| engine_online == 0)
			return START_UNINIT;
		if (bRun)
			return START_RUNING;
		if (input == null || input.isEmpty())
			return START_EMPTYString;

		long availSize = getAvailableSize();
		if (availSize < MIN_SPACE_LEFT) {
			return START_NOSPACE;
		}

		// Cleared before the length check, so a START_TOOLONG return still wipes the previous
		// scores.
		mOverall = "";
		mAccuracy = "";
		mIntegrity = "";
		mFluency = "";
		mTipId = "";
		m_jsonDetail = "";

		mIsNoSound = false;
		mIsTimeOut = false;

		// 评测内容超长
		if (input.length() > MAX_SENT_SIZE) {
			Log.w(TAG, "input sentence is to long");
			return START_TOOLONG;
		}

		// 评测内容处理
		aisString = input.replaceAll("\n", " ").replaceAll("\r", " ")
				.replaceAll("\"", " ").replaceAll("\t", " ").replace("\\", " ");
		// Punctuation becomes spaces before counting tokens: "Hello, world" gives two tokens and
		// "sent", "apple." gives one and "word". Leading and trailing whitespace is not a token.
		String spilts = aisString.replaceAll("[.,\"\\?!:]", " ");
		// More than one token after splitting on whitespace switches to sentence mode.
		typeString = "word";
		if (spilts.trim().split("\\s+").length > 1)
			typeString = "sent";

		// On -1 neither bRun nor starttime changes, so the next start is not refused as running.
		if (mRecorder.start(path) == -1)
			return START_RECORDFAIL;

		// Reset after the recorder starts, so the first vad_status 0 becomes a start report and
		// onStart.
		starttime = 0;
		bRun = true;
		return START_SUCCESS;
	}


	/*************** 外部方法 *****************/
	// 启动录音评测
	public int start(String input, String path) {
		return startRecorde(input, path);
	}

	// 停止录音评测
	public void stop() {
		// 先关闭录音设备
		if (mRecorder != null) {
			// Stops the recorder before the engine; this method is also called from the engine
			// callback path, not only by callers of the public API.
			mRecorder.stop();
		}

		// 停止评测
		if (engine_online != 0) {
			int nRet = AIEngine.aiengine_stop(engine_online);
			Log.i(TAG, "BBB aiengine_offline_stop: " + nRet);
		}
		bRun = false;
	}

	// 释放引擎资源
	public void release() {
		// Order: stop the session, delete the engine, release the recorder, end the worker;
		// afterwards start() returns START_UNINIT.
		Log.d(TAG, "AISpeech_Destroy: ");

		stop();
		if (engine_online != 0) {
			AIEngine.aiengine_delete(engine_online);
			Log.d(TAG, "engine_offline deleted: " + engine_online);
			engine_online = 0;
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		// the worker thread ends with the engine
		workerThread.shutdown();
	}

	// 判断录音状态
	public boolean isRecoding() {
		if (mRecorder != null)
			return mRecorder.isRecording();
		return false;
	}

	// 获取单词得分
	public int[] getWordsScore() {
		// Returns scores in the same order as the details array, or null if there are none or any
		// item fails to parse; for example "85" gives 85, while "85.5" throws, so the whole result
		// is null.
		int[] scores = null;

		// 评测详情
		if (m_jsonDetail != null && !m_jsonDetail.isEmpty()) {
			try {
				JSONArray jsonAry = new JSONArray(m_jsonDetail);
				int num = jsonAry.length();
				Log.i("getWordsScore", "num:--- =" + num);
				scores = new int[num];
				for (int i = 0; i < num; i++) {
					JSONObject item = (JSONObject) jsonAry.opt(i);
					String word = item.getString("char");
					String score = item.getString("score");
					Log.i("getWordsScore", "word=" + word + ", score=" + score);
					scores[i] = Integer.parseInt(score);
				}
			} catch (Exception e) {
				e.printStackTrace();
				scores = null;
			}
		}
		return scores;
	}

	/**
	 * The outer JSON holds "result" as a string that is parsed again. A sentence reads overall,
	 * accuracy, integrity, info.tipId, info.snr and fluency.overall, and when snr is "0" the
	 * stored overall becomes "0". A word reads only "pron". Any missing key stops the session and
	 * maps the raw message to an error code.
	 */
	private String makeResult(String result) {
		String _result = "";
		JSONObject json = null;

		try {
			// 评测结果
			json = new JSONObject(result);
			String restmp = json.getString("result");

			json = new JSONObject(restmp);

			try {
				// A missing wavetime is only logged and does not fail the result.
				json.getLong("wavetime");
			} catch (Exception exception) {
				Log.e(TAG, "oline json has no wavetime keywrds:");
			}

			if (typeString.equals("sent")) {
				// 句子题型返回信息
				_result = json.getString("overall");

				String accu = json.getString("accuracy");
				String integ = json.getString("integrity");
				String info = json.getString("info");
				JSONObject jsoninfo = new JSONObject(info);

				String tipId = jsoninfo.getString("tipId");
				String snr = jsoninfo.getString("snr");
				String flu = json.getString("fluency");
				JSONObject jsonflu = new JSONObject(flu);
				String fluoverall = jsonflu.getString("overall");

				if (snr.equals("0"))
					mOverall = "0";
				else
					mOverall = _result;
				mAccuracy = accu;
				mIntegrity = integ;
				mFluency = fluoverall;
				mTipId = tipId;

				_result = "　Good：" + _result + "\n　准确度：" + accu + "　完整度：" + integ
						+ "　流利度：" + fluoverall + "　tipId： " + tipId + "　snr："
						+ snr + "\n";// 格式化输出结果

				// 取出单词得分用于显示
				m_jsonDetail = json.getString("details");
			} else {
				_result = json.getString("pron");
				mOverall = _result;
				m_jsonDetail = "";
				_result = "　整体得分：" + _result;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// 评测结束
			stop();

			_result = getErrorCode(result);

		}
		return _result;

	}

	/**
	 * Sorts errId values into the registration, network and concurrency groups; any other id or
	 * unparsable text becomes TYPE_ERROR_STRING.
	 */
	private String getErrorCode(String result) {
		String code = "";
		try {
			JSONObject json = new JSONObject(result);
			int errId = json.getInt("errId");
			if ((errId == 41005) || (errId == 41006) || (errId == 41007)) {
				code = TYPE_ERROR_NOREGEDIT;
			} else if ((errId == 70200) || (errId == 40003) || (errId == 42003)
					|| (errId == 70401)) {
				code = TYPE_ERROR_NONetWork;
			} else if (40081 == errId) {
				code = TYPE_ERROR_concurrency;
			} else {
				code = TYPE_ERROR_STRING;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unknow error!");
			e.printStackTrace();
			code = TYPE_ERROR_STRING;
		}
		return code;
	}

	// 获取单词或者句子

	public String getAISString() {
		// Returns the sanitised text sent to the engine, not the caller's raw input.
		return aisString;
	}

	/**
	 * Builds a new array on every call; returns null if no details exist or the string does not
	 * parse.
	 */
	public JSONArray getWordsDetail() {
		// 评测详情
		if (m_jsonDetail != null && !m_jsonDetail.isEmpty()) {
			try {
				return new JSONArray(m_jsonDetail);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// 获取总分
	public String getOverall() {
		// Set by makeResult and cleared to "" at each start; the same holds for the accuracy,
		// integrity and fluency getters, which only a sentence result fills.
		return mOverall;
	}

	// 获取准确率
	public String getAccuracy() {
		return mAccuracy;
	}

	// 获取完整度
	public String getIntegrity() {
		return mIntegrity;
	}

	// 获取流利度
	public String getFluency() {
		return mFluency;
	}

}
