/*
 * Runs one dialogue lesson as a play, recite and retry cycle. onCreate loads the module's
 * sentences and roles through FileFactory and builds one row view per sentence, and MySoundPlay
 * then plays the lines in order. A radar countdown then starts recording, and AISpeech scores each
 * spoken sentence in turn. Rows whose words all pass are dismissed, and each remaining row can be
 * replayed or re-recorded through its popup until every row is gone. The result panel then shows
 * and uploads the score and stores a rank letter. mState and mHoldon let onPause and onResume
 * resume whichever step was interrupted.
 */
package cn.dorvemex.feverenglish.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.ShareActivity;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.http.SoundFileCache;
import cn.dorvemex.myfile.FileFactory;
import cn.dorvemex.myview.ContentView;
import cn.zallavel.animate.listview.AnimateDismissAdapter;
import cn.zallavel.animate.listview.OnDismissCallback;

import com.baidu.mobstat.StatService;
import com.lanvatia.AISpeech;
import com.open.circleImage.CircleImageView;
import com.open.radar.RadarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentActivity extends Activity {
	
	private static final String TAG = "ContentActivity";
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private FileFactory.DialogInfo mDialogInfo = null;
	private ListView mListView = null;
	MyListAdapter mAdapter;
	private MySoundPlay mSoundPlay = null;
	private int mPosition = 0;
	/**
	 * Sound resource number of each sentence, parsed from its "enSnd" field; one entry per
	 * sentence.
	 */
	private int[] mSoundAdr;
	private int mResAdr = 0;
	private AISpeech mAiSpeech = null;
	private View mBtnSkip = null;
	/**
	 * Step left pending while paused: the start dialog closed (PREPAREEND), the radar was counting
	 * (RADAR) or recording was under way (RECORD). 0 means nothing to resume.
	 */
	private static final int STATE_PREPAREEND = 1;
	private static final int STATE_RADAR = 2;
	private static final int STATE_RECORD = 3;
	private int mState;
	private RadarView mRadarView = null;
	
	AnimationDrawable mAnimationDrawable;
	private Handler mHandler = null;
	private Runnable mRunnable = null;
	private int mY = 0;
	private int mMaxY;
	private static final int TIMER_DELAY = 100;
	private AnimateDismissAdapter<String> mAnimateDismissAdapter;
	private List<Integer> mSelectedPositions;
	/**
	 * One prebuilt row per sentence. The adapter hands these out instead of recycling views.
	 */
	private View[] mViews;
	/**
	 * Per-sentence mark out of 10: the overall score divided by 10, so "87" is stored as 8.
	 */
	private int[] mSentencesScore;
	private int[] mWordsScore;
	/**
	 * True while a sentence still needs work. A sentence is cleared once all its word scores reach
	 * 60, or once a retry succeeds or uses up its attempts.
	 */
	private boolean[] mViewVisible;
	private int mViewCount = 0;
	private DataInfo.WorkInfo mWork = null;
	private int mLastPopupPosition = -1;
	/**
	 * True in retry mode, where a single row is played or recorded from its popup and the run does
	 * not advance.
	 */
	private boolean mIsRecordOnce = false;
	private static final int ONCE_RECORD_ERROR_NUM = 3;
	private int mErrorCount = 0;
	private boolean mStudyComplete = false;
	private boolean mStartRecording = false;
	/**
	 * Set while the activity is paused, so that callbacks do not start recording or playback in
	 * the background.
	 */
	private boolean mHoldon = false;
	
	public class MyListAdapter extends BaseAdapter {

		private int mCount;
		
		public MyListAdapter(Context context, int count) {
			
			mCount = count;
		}
		
		/**
		 * Row count depends on the phase.
		 */
		@Override
		public int getCount() {
			// Until the run is complete every sentence keeps its row (getView maps positions one
			// to one); the passed ones are dismissed together afterwards.
			if (!mStudyComplete) {
				return mViewVisible.length;
			}
			int count = 0;
			for (int i = 0 ; i < mViewVisible.length; i++ ) {
				if (mViewVisible[i]) {
					count++;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// Example of the mapping below: with visibility [true, false, true, true], list
			// position 1 maps to sentence 2.
			int role = 0;
			int realPosition = position;
			if (mStudyComplete) {
				// map the list position onto the index of the n-th visible sentence
				realPosition = 0;
				int count = 0;
				for (int i = 0 ; i < mViewVisible.length; i++ ) {
					if (mViewVisible[i]) {
						if (count++ == position) {
							realPosition = i;
							break;
						}							
					}
				}
			}
			
			// The incoming convertView is ignored. Each sentence always gets its own prebuilt row,
			// so per-row score and popup state survives scrolling.
			view = mViews[realPosition];
			
			ContentView contentView = (ContentView) view.findViewById(R.id.viewContent);
			contentView.setContent(mDialogInfo.sents.get(realPosition));
			
			CircleImageView imageView = (CircleImageView) view.findViewById(R.id.icon);
			// Before recording, the icon shows the speaker's role picture; the row tag holds the
			// role index. A tag of -1 (sentence in no role) sets no picture. Once recording
			// starts, every row shows the user's avatar.
			if (!mStartRecording) {
				role = (Integer) view.getTag();
				if (0 == role ) {
					imageView.setImageResource(R.drawable.left);
				} else if ( 1 == role) {
					imageView.setImageResource(R.drawable.right1);
				} else if ( 2 == role) {
					imageView.setImageResource(R.drawable.right2);
				} else if ( 3 == role) {
					imageView.setImageResource(R.drawable.right3);
				} else if ( 4 == role) {
					imageView.setImageResource(R.drawable.right4);
				} else if ( 5 == role) {
					imageView.setImageResource(R.drawable.right5);
				} else if ( 6 == role) {
					imageView.setImageResource(R.drawable.right6);
				} else if ( 7 == role) {
					imageView.setImageResource(R.drawable.right7);
				} else if ( 8 == role) {
					imageView.setImageResource(R.drawable.right8);
				}
			} else {
				UserInfo userInfo = UsersUtil.getUserInfo(mContext);
				MyFactory.setHeadBitmap(imageView, userInfo.mAvatar);
			}
			// When the ring countdown started by startRecord runs out, AISpeech is stopped, which
			// ends the recording and leads to onResult.
			imageView.setOnRingListener(new CircleImageView.OnRingListener() {
				@Override
				public void onRingEnd() {
					mAiSpeech.stop();
				}
			});
			
			return view;
		}
		
	}
	
	/**
	 * Returns the index of the first role whose "dlgs" list contains sentence num, or -1. With
	 * roles [{dlgs:[0,2]},{dlgs:[1,3]}], getRole(3) is 1.
	 */
	private int getRole(int num) {
		for (int i = 0; i < mDialogInfo.roles.size(); i++) {
			FileFactory.Role role = mDialogInfo.roles.get(i);
			for (int j = 0; j < role.roles.length; j++) {
				if (num == role.roles[j]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Appends one Role per JSON entry, copying its English and Chinese names and the sentence
	 * indices it speaks. Each entry must carry a "dlgs" array, since its length is read without a
	 * null check.
	 */
	private void makeRoles(JSONArray roles) {
		if (mDialogInfo.roles == null) {
			mDialogInfo.roles = new ArrayList<FileFactory.Role>();
		}
		for (int i = 0; i < roles.length(); i++) {
			JSONObject roleJson = (JSONObject)roles.opt(i);
			FileFactory.Role role = new FileFactory.Role();
			role.en = roleJson.optString("en");
			role.cn = roleJson.optString("cn");
			JSONArray dlgs = roleJson.optJSONArray("dlgs");
			int num = dlgs.length();
			role.roles = new int[num];
			for (int j = 0; j < num; j++) {
				role.roles[j] = dlgs.optInt(j);
			}
			mDialogInfo.roles.add(role);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		
		mInflater = LayoutInflater.from(this);
		mContext = this;
		mStartRecording = false;

		View viewEsc = findViewById(R.id.tvBack);
		viewEsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView imgFire = (ImageView)findViewById(R.id.imgFire);
		imgFire.setVisibility(View.INVISIBLE);
		
		initFireAnimation();
		
		//加载文件
		FileFactory fileFactory = FileFactory.getInstance();
		FileFactory.ModuleHead head= new FileFactory.ModuleHead();
		JSONObject module = fileFactory.getModuleJson(head);
		// If the module has no sentences, no roles or zero sentences, onCreate returns early,
		// leaving the layout without a list, sound player or speech engine.
		JSONArray sents = (JSONArray)module.opt("sents");
		if (sents == null) {
			return;
		}
		JSONArray roles = (JSONArray)module.opt("roles");
		if (roles == null) {
			return;
		}
		mDialogInfo = new FileFactory.DialogInfo();
		
		makeRoles(roles);
		
		int count = sents.length();
		if (count < 1) {
			return;
		}
		
		mResAdr = head.resAdr;
		mSoundAdr = new int[count];
		for (int i=0; i<count; i++) {
			JSONObject sent = (JSONObject)sents.opt(i);
			
			if (mDialogInfo.sents == null) {
				mDialogInfo.sents = new ArrayList<FileFactory.Sentence>();
			}
			FileFactory.Sentence s = new FileFactory.Sentence();
			s.enRole = sent.optString("enRole");
			// Line-break tags are removed so that the text lays out as one line in the row.
			s.en = sent.optString("en").replaceAll("<br/>", "");
			s.cnRole = sent.optString("cnRole");
			s.cn = sent.optString("cn").replaceAll("<br/>", "");
			s.enSnd = sent.optString("enSnd");
			// Time allowed for recording, which is passed to the icon's ring: one unit per 6
			// characters, at least 3. A 40-character line gets 6 and a 12-character line gets 3.
			int time = s.en.length()/6;
			if (time <= 3) {
				time = 3;
			}
			s.time = time;
			mDialogInfo.sents.add(s);
			// enSnd must be an integer string; otherwise parseInt throws and creation fails.
			mSoundAdr[i] = Integer.parseInt(s.enSnd);
		}

		mWork = new DataInfo.WorkInfo();
		mWork.filename = fileFactory.getFilename();
		Log.v("ContentActivity.mWork", "mWork.filename："+mWork.filename);
		mWork.sectAdr = fileFactory.getSectAdr();
		mWork.uid = UsersUtil.getUserInfo(this).mUid;

		// The caller passes a 0-based "position" and the work record stores it 1-based; a missing
		// extra gives dialog 2.
		int dialog = getIntent().getIntExtra("position", 1) + 1;
		mWork.dialog = dialog;

		MyDatabase db = MyDatabase.getInstance(mContext);
		DataInfo.BookInfo book = db.queryBook(mWork.filename);
		if (book != null) {
			mWork.name = book.name;
		} else {
			mWork.name = "新英语900句";
		}

		mAiSpeech = new AISpeech(this);
		//
		// addView
		//
		mViews = new View[count];
		mSentencesScore = new int[count];
		mViewVisible = new boolean[count];
		for (int i=0; i < count; i++) {
			
			// Role 0 uses the left-aligned layout; every other role, including -1, uses the
			// right-aligned one.
			int role = getRole(i);
			if (role == 0) {
				mViews[i] = mInflater.inflate(R.layout.content_list_left, null);
			} else {
				mViews[i] = mInflater.inflate(R.layout.content_list_right, null);
			}
			mViews[i].setTag(role);
			ContentView contentView = (ContentView) mViews[i].findViewById(R.id.viewContent);
			contentView.setAISpeech(mAiSpeech);
			// Rows start disabled; onAnimationEnd later enables popups only on rows still needing
			// work.
			contentView.setEnabled(false);
			mViewVisible[i] = true;
		}
		mViewCount = count;
		mListView = (ListView) findViewById(R.id.listContent);

		mAdapter = new MyListAdapter(this, count);
		// The dismiss wrapper animates passed rows out of the list, and MyOnDismissCallback is
		// told when that finishes.
		mAnimateDismissAdapter = new AnimateDismissAdapter<String>(mAdapter, new MyOnDismissCallback());
		mAnimateDismissAdapter.setAbsListView(mListView);
		mListView.setAdapter(mAnimateDismissAdapter);
		
		mSelectedPositions = new ArrayList<Integer>();
		
		mStudyComplete = false;
		
		mAiSpeech.setOnSpeechListener(new AISpeech.OnSpeechListener() {
			@Override
			public void onStart() {
				Log.i("OnSpeechListener", "[onStart] 开始录音...");
			}
			
			@Override
			public void onResult(int reason) {
				Log.i("OnSpeechListener", "[onResult] code=" + reason);
				// On a network, sentence or request error, nothing is scored. Confirming the
				// dialog re-records the same sentence, and cancelling closes the lesson.
				if (AISpeech.ARG_RESULT_ERROR_NETWORK == reason || AISpeech.ARG_RESULT_ERROR_SENTENCE == reason || AISpeech.ARG_RESULT_ERROR_REQUEST == reason) {
					Log.i("onResult", "网络不给力");
					Tips.MyDialog.show(ContentActivity.this, Tips.MyDialog.DIALOG_WAIT_NOResult, new Tips.DialogBtnClickListener() {
						@Override
						public void ensureClick() {
							if (!mHoldon) {
								startRecord(mPosition);
							}
						}
						
						@Override
						public void cancelClick() {
							finish();
						}
					}, null);
					return;
				}
				
				Log.i("OnSpeechListener", "整体得分: " + mAiSpeech.getOverall()
						+ "\n准确度: " + mAiSpeech.getAccuracy()
						+ "\n流利度: " + mAiSpeech.getFluency()
						+ "\n完整度: " + mAiSpeech.getIntegrity());
				
				// The overall mark, 0 when it is no number. With no integrity value, it stands in as
				// a single word score.
				int score = 0;
				try {
					score = Integer.parseInt(mAiSpeech.getOverall());
				} catch (Exception e) {
					score = 0;
				}
				if (mAiSpeech.getIntegrity().isEmpty()) {
					// 评测失败
					mWordsScore = new int[] {score};
				} else {
					mWordsScore = mAiSpeech.getWordsScore();
				}
				
				if (mWordsScore == null) {
					Log.e("OnSpeechListener", "No Score !!?");
					return;
				}
				// Integer division: an overall mark of 87 stores 8.
				mSentencesScore[mPosition] = (score/10);
				
				checkSentenceScore();
				
				// In retry mode only the record button is reset; the position does not move.
				if (mIsRecordOnce) {
					ContentView contentView = (ContentView) mViews[mPosition].findViewById(R.id.viewContent);
					contentView.cancelRecordButton();
				} else {
					mPosition++;
					// After the last sentence the run is complete. If any row is still visible, a
					// dialog announces that some sentences need work. onRecordCompletion then
					// dismisses the passed rows.
					if (mPosition >= mViewCount) {
						mStudyComplete = true;
						mState = 0;
						int i = 0;
						for (; i < mViewVisible.length; i++) {
							if (mViewVisible[i] == true) {
								break;
							}
						}
						if (i != mViewVisible.length) {
							if (!mIsRecordOnce) {
								Tips.MyDialog.show(ContentActivity.this, Tips.MyDialog.DIALOG_RECITE_WRONG_ONE, null);
							}
						}
						onRecordCompletion();
						return;
					}
					mListView.smoothScrollToPosition(mPosition);
					// Stops the ring of the sentence just scored before the next one starts.
					CircleImageView imageView = (CircleImageView) mViews[mPosition-1].findViewById(R.id.icon);
					imageView.cancelRing();
					
					if (!mHoldon) {
						startRecord(mPosition);
					}
				}
			}
			
			@Override
			public void onInitSuccess() {
				Log.i("OnSpeechListener", "[onInitSuccess]");
				
			}
			
			@Override
			public void onInitError(int errorCode) {
				Log.e("OnSpeechListener", "[onInitError] code=" + errorCode);
			}
		});
		
		View layoutRanking = findViewById(R.id.layoutRanking);
		layoutRanking.setVisibility(View.INVISIBLE);
		mBtnSkip = findViewById(R.id.btnSkip);
		mBtnSkip.setOnClickListener(new View.OnClickListener() {
			// 跳过
			@Override
			public void onClick(View v) {
				showRadar();
			}
		});
		
		// Work mode replays a saved recording from "workpath" and skips the first listen-through.
		// Normal mode plays the lesson sounds once the start dialog closes.
		boolean isWork = getIntent().getBooleanExtra("work", false);
		if (isWork) {
			mStartRecording = true;
			System.out.println("tsssssssssss");
			mBtnSkip.setVisibility(View.GONE);
			String workpath = getIntent().getStringExtra("workpath");
			mSoundPlay = new MySoundPlay(workpath);
			System.out.println("workpath："+workpath);
			mSoundPlay.start();
		} else {
			mBtnSkip.setVisibility(View.VISIBLE);
			mSoundPlay = new MySoundPlay(mResAdr, mSoundAdr);
			Tips.MyDialog.show(this, Tips.MyDialog.DIALOG_CHAPTER_START_ONE, new Tips.DialogDismissListener() {
				@Override
				public void dismiss() {
					// If the dialog closes while paused, the state is left at PREPAREEND so
					// onResume starts playback instead.
					mState = STATE_PREPAREEND;
					if (!mHoldon) {					
						mState = 0;
						mSoundPlay.start();
					}
				}
			});
		}
		
		mState = 0;
		mSoundPlay.setOnSoundCompletionListener(new MySoundPlay.OnSoundCompletionListener(){
			
			@Override
			public void onComplete(int num) {
				Log.i("setOnSoundCompletionListener", "[onComplete] mIsRecordOnce=" + mIsRecordOnce + ", mPosition=" + mPosition);
				if (mIsRecordOnce) {
					ContentView contentView = (ContentView) mViews[mPosition].findViewById(R.id.viewContent);
					contentView.cancelPlayButton();
				} else {
					if (!isWork) {
						num++;
						if (num >= count) {
							Tips.MyDialog.show(ContentActivity.this, Tips.MyDialog.DIALOG_RECITE_START_ONE, new Tips.DialogDismissListener(){
								@Override
								public void dismiss() {
									showRadar();
								}
							});
							
							return;
						}						
					}
					
					mListView.smoothScrollToPosition(num);
				}
			}
		});

		mRadarView = (RadarView) findViewById(R.id.radarView);
		// The radar countdown ends here; recording starts only if the activity is in the
		// foreground.
		mRadarView.setOnTimeOutListener(new RadarView.OnTimeOutListener(){
			//录音器超时
			@Override
			public void onTimeOut() {
				//先检查网络
				if (!mHoldon) {
					RaderTimeoutDone();					
				}
			}
		});
		mRadarView.setResource(R.drawable.radar_bk, R.drawable.radar_scan, R.drawable.radar_point);
		mRadarView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the radar and starts the recording run if a network connection exists; otherwise it
	 * only shows a toast and the run does not start.
	 */
	private void RaderTimeoutDone() {
		mRadarView.setVisibility(View.INVISIBLE);
		mState = 0;
		if (MyFactory.checkNetworkConnection(this)) {
			startRecord();
		} else {
			Tips.MyToast.show(this, Tips.MyToast.MSG_NO_NETWORK);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// These guards cover an onCreate that returned early before the player and speech engine
		// were created.
		if (mSoundPlay != null) {
			mSoundPlay.release();
		}
		if (mAiSpeech != null) {
			mAiSpeech.release();
		}
		stopTimerThread();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		mHoldon = false;
		if (mSoundPlay != null) {
			mSoundPlay.resume();
		}
		
		// Resumes the interrupted step. An unfinished countdown is not rerun; recording starts at
		// once (network permitting). An interrupted recording restarts at the current sentence, or
		// finishes the run if every sentence was already scored.
		if (STATE_RADAR == mState) {
			RaderTimeoutDone();
		} else if (STATE_RECORD == mState) {
			if (mPosition >= mViewCount) {
				mStudyComplete = true;
				mState = 0;
				onRecordCompletion();
			} else {
				startRecord(mPosition);
			}
		} else if (STATE_PREPAREEND == mState) {
			mState = 0;
			mSoundPlay.start();
		}
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		mHoldon = true;
		if (mSoundPlay != null) {
			mSoundPlay.pause();
		}
		StatService.onPause(this);
	}
	
	private void showRadar() {
		// Stops playback, returns to the top and hides the skip button. It then runs a countdown
		// of 3 whose timeout starts recording.
		mSoundPlay.stop();
		mListView.smoothScrollToPosition(0);
		mBtnSkip.setVisibility(View.INVISIBLE);
		mRadarView.setVisibility(View.VISIBLE);
		mRadarView.start(3);
		mState = STATE_RADAR;
	}
	
	/**
	 * mWork.filename must contain a dot, since its extension is cut off before building the cache
	 * path for this sentence; with no dot, substring throws.
	 */
	private void AiSpeechStart(int position) {
		String filename = mWork.filename;
		filename = filename.substring(0, filename.lastIndexOf('.'));
		filename = SoundFileCache.getPath(filename, mWork.sectAdr, position);
		
		mAiSpeech.start(mDialogInfo.sents.get(position).en, filename);
	}
	
	/**
	 * Begins the full recording run from sentence 0.
	 */
	private void startRecord() {
		mPosition = 0;
		mIsRecordOnce = false;
		mStartRecording = true;
		// mStartRecording switches every row to the user's avatar once the
		// adapter refreshes.
		mState = STATE_RECORD;
		mAdapter.notifyDataSetChanged();
		startRecord(0);
	}
	
	/**
	 * Records a single sentence: stops any playback, starts the icon ring for the sentence's time
	 * and hands its English text to AISpeech. It does nothing while paused.
	 */
	private void startRecord(int pos) {
		if (mHoldon) {
			Log.i(TAG, "startRecord fail, Holdon !!!");
			return;
		}
		if (mSoundPlay.isPlaying()) {
			mSoundPlay.stop();
		}
		CircleImageView imageView = (CircleImageView) mViews[pos].findViewById(R.id.icon);
		imageView.startRing(mDialogInfo.sents.get(pos).time);
		AiSpeechStart(pos);
	}

	private void onRecordCompletion() {
		startAnimation();
	}

	/**
	 * Normal mode: scores are shown only when some word is under 60; otherwise the sentence is
	 * marked passed. An empty score array therefore counts as a pass. Retry mode: scores are
	 * always shown, and every attempt counts. The row is cleared when all words reach 60 or on the
	 * third attempt: with two failed tries and a third, the count reaches 3 and the row is hidden
	 * anyway.
	 */
	private void checkSentenceScore() {
		int len = mWordsScore.length;
		boolean isOnceSucessed = true;
		boolean showScores = false;
		for (int i = 0; i < len; i++) {
			if (mIsRecordOnce) {
				showScores = true;
				if (mWordsScore[i] < 60) {
					isOnceSucessed = false;
				}
			} else {
				if (mWordsScore[i] < 60) {
					showScores = true;
					break;
				}
			}
		}
		if (showScores) {
			ContentView contentView = (ContentView) mViews[mPosition].findViewById(R.id.viewContent);
			contentView.setScores(mWordsScore);
			
		} else {
			mViewVisible[mPosition] = false;
		}
		
		if (mIsRecordOnce) {
			mErrorCount++;
			if (isOnceSucessed || mErrorCount >= ONCE_RECORD_ERROR_NUM) {
				mViewVisible[mPosition] = false;
				hideViewAnimation(mViews[mPosition]);
			}
		}
	}

	private void initFireAnimation() {
		// Four frames at 200 ms each, looping, set as the fire image's background.
		mAnimationDrawable = new AnimationDrawable();
		int ms = 200;
		int[] imgids = {R.drawable.fire_1, R.drawable.fire_2, R.drawable.fire_3, R.drawable.fire_4};
		for (int i = 0; i < 4; i++ ) {
			Drawable drawable = getResources().getDrawable(imgids[i]);
			mAnimationDrawable.addFrame(drawable, ms);
		}

		mAnimationDrawable.setOneShot(false);
				
		ImageView imgeFire = (ImageView) findViewById(R.id.imgFire);
		imgeFire.setBackground(mAnimationDrawable);
	}

	/**
	 * Runs after the passed rows have been dismissed. Rows still needing work get a popup for
	 * replaying or re-recording; if no row needs work, the results are shown at once.
	 */
	private void onAnimationEnd() {
		boolean isCounCompleted = true;
		for (int i =0 ; i < mViewCount; i++) {
			if (mViewVisible[i] == false) {
				mViews[i].setVisibility(View.INVISIBLE);
			} else {
				isCounCompleted = false;
				ContentView contentView = (ContentView) mViews[i].findViewById(R.id.viewContent);
				contentView.setEnablePopup(i);
				contentView.setOnPopupListener(new ContentView.OnPopupListener() {
					// popup模式下，点击重读
					@Override
					public void onPopup(int position) {
						// Only one popup stays open: the previous one is closed and its ring
						// stopped, and the attempt count restarts for the new row.
						if (mLastPopupPosition != -1) {
							CircleImageView imageView = (CircleImageView) mViews[mLastPopupPosition].findViewById(R.id.icon);
							imageView.cancelRing();
							ContentView contentView = (ContentView) mViews[mLastPopupPosition].findViewById(R.id.viewContent);
							contentView.cancelPopup();
						}
						mLastPopupPosition = position; 
						mErrorCount = 0;
					}

					@Override
					public void onClickPlay(int num) {
						mIsRecordOnce = true;
						mPosition = num;
						mSoundPlay.start(mSoundAdr[num], false);
					}

					@Override
					public void onClickRecord(int num) {
						mIsRecordOnce =true;
						mPosition = num;
						startRecord(num);
					}
				});
			}
		}
		if (isCounCompleted == true) {
			showResult();
		}
	}
	
	/**
	 * Collects the passed sentence indices and animates them out of the list; the callback then
	 * calls onAnimationEnd.
	 */
	private void startAnimation() {
		getDisableItems();
		mAnimateDismissAdapter.animateDismiss(mSelectedPositions);
		mSelectedPositions.clear();
	}
	
	private void getDisableItems() {
		Log.i(TAG, "getDisableItems: ");
		mSelectedPositions.clear();
		for (int position=0; position< mViewVisible.length; position++) {
			if (mViewVisible[position] == false) {
				mSelectedPositions.add(position);
				Log.i(TAG, "mSelectedPositions: " + position);
				
			}
		}
	}
	
	private void startTimer() {
		if (mHandler == null) {
			mHandler = new Handler();
		} else {
			removeTimer();
		}
		mHandler.postDelayed(mRunnable, TIMER_DELAY);
	}
	
	private void removeTimer() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
	}

	private void stopTimerThread() {
		removeTimer();
		mHandler = null;
	}


	/**
	 * Fades a row out over 200 ms and hides it. In retry mode it then shows the results if no row
	 * is left. Otherwise it dismisses the row from the list.
	 */
	private void hideViewAnimation(final View v) {
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(200);
		v.startAnimation(alpha);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
				if (!mIsRecordOnce) {
					return;
				}
				
				boolean isCounCompleted = true;
				for (int i = 0; i < mViewCount; i++) {
					if (mViewVisible[i] == true) {
						isCounCompleted = false;
						break;
					}
				}
				if (isCounCompleted == true) {
					showResult();
				} else {
					// Converts the sentence index into its list position by counting the visible
					// rows before it. Visibility [true, false, false] with mPosition 2 gives
					// position 1.
					int position = 0;
					for (int i = 0; i < mPosition; i++) {
						
						if (mViewVisible[i] == true) {
							position++;
						}
					}
					mSelectedPositions.add(position);
					mAnimateDismissAdapter.animateDismiss(mSelectedPositions);
					mSelectedPositions.clear();
				}
			}
		});
	}
	private class MyOnDismissCallback implements OnDismissCallback {

		@Override
		public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
			
			mAdapter.notifyDataSetChanged();
			// In retry mode the single-row dismissal needs no follow-up; only the end-of-run
			// dismissal enables popups.
			if (!mIsRecordOnce) {
				onAnimationEnd();
			}
		}	
	}
	
	/**
	 * Sum of the per-sentence marks out of 10, so ten perfect sentences give 100.
	 */
	private int getSentenceTotalScore() {
		int score = 0;
		for (int i = 0; i < mSentencesScore.length; i++) {
			score += mSentencesScore[i];
		}
		return score;
	}
	
	/**
	 * Maps a percentage to a rank: up to 60 is 'B', up to 85 is 'A', above that is 'S'. It also
	 * shows the matching badge. The rank is written into the in-memory score string at the saved
	 * lesson position only when it changes. A negative position returns '0' and changes nothing.
	 */
	private char saveScore(int score) {
		MySharedPreferences sp = MySharedPreferences.getInstance(this);
		int position = sp.mSaveInfo.position;
		
		char s = '0';
		if (position < 0) {
			Log.e(TAG, "Wrong position: " + position);
			return s;
		} 
		
		ImageView im = (ImageView) findViewById(R.id.imgLevel);
		if (score <= 60) {
			s = 'B';
			im.setImageResource(R.drawable.ranking_b);
		} else if (60 < score && score <= 85) {
			s = 'A';
			im.setImageResource(R.drawable.ranking_a);
		} else {
			s = 'S';
			im.setImageResource(R.drawable.ranking_s);
		}
		
		if (sp.mSaveInfo.Scroes.charAt(position) != s) {
			char[] chars = sp.mSaveInfo.Scroes.toCharArray();
			chars[position] = s;
			sp.mSaveInfo.Scroes = String.valueOf(chars);
			Log.i(TAG, "saveScore new is: " + sp.mSaveInfo.Scroes);
		}
		return s;
	}
	
	/**
	 * The view must already be laid out, since a zero width or height makes createBitmap throw.
	 */
	public Bitmap convertViewToBitmap(View view){
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Writes the bitmap as PNG, a lossless format for which the quality value is ignored. Failures
	 * are only printed.
	 */
	public void saveMyBitmap(String fname,Bitmap bm) {
        try {  
            File f = new File(fname);  
            f.createNewFile();
            FileOutputStream fOut=null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }catch(Exception e) {  
        	e.printStackTrace();
        }  

    }  
	/**
	 * The delayed capture is posted to mHandler, which is created on the main thread, so the share
	 * layout is drawn there 150 ms later. Only the file write runs on its own thread.
	 */
	private void delayToSavebmp() {
		if(mHandler == null) {
			mHandler = new Handler();
		}
		Thread thread = new Thread(new Runnable()   
	    { 
	       public void run()   
	       {
	          mHandler.postDelayed(new Runnable(){
	              public void run() { 
	            	  RelativeLayout rl = (RelativeLayout) findViewById(R.id.sharelayout);
	            	  Bitmap bm = convertViewToBitmap(rl);
	            	  saveResultToFile(bm);
	                     
	              }  
	          }, 150);  
	       }   
	    });
	    thread.start();
	}
	private void saveResultToFile(final Bitmap bm) {
		Thread thread = new Thread(new Runnable()   
		{ 
			public void run()   
			{
				saveMyBitmap(MyFactory.getApPath()+ShareActivity.Sharefile, bm);
			}   
		});
		thread.start();
	}

	private void showResult() {
		View view = findViewById(R.id.layoutRanking);
		view.setVisibility(View.VISIBLE);
		int score = getSentenceTotalScore();
		int updateScore = score;
		MySharedPreferences sp = MySharedPreferences.getInstance(this);
		int position = sp.mSaveInfo.position;
		// If a rank is already stored for this lesson, only half the score is uploaded: 72 is sent
		// as 36.
		char rank = sp.mSaveInfo.Scroes.charAt(position);
		if ('0' != rank) {
			updateScore = score / 2;			
		} 
		MyUrlConnection urlConnection = MyUrlConnection.getInstance(this);
		urlConnection.updateScore(updateScore, new MyUrlConnection.UrlListener() {		
			@Override
			public void onResult(Object object) {
				Log.i("TAG", "updateScore onResult：" + object);
			}
			
			@Override
			public void onError(String error) {
				Log.i("TAG", "updateScore onError:" + error);
			}
		});
		/**
		 * 具体数据的填充
		 */
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		tvScore.setText(score + "");
		
		TextView tvRanking = (TextView) findViewById(R.id.tvRanking);
		// Percentage of the maximum, 10 per sentence: a total of 72 over 10 sentences gives 720/10
		// = 72%, which saveScore ranks 'A'.
		tvRanking.setText((score*10 / mSentencesScore.length) + "%");
		saveScore(score*10 / mSentencesScore.length);
		
		/**
		 * 退出
		 */
		ImageButton btnEsc = (ImageButton) findViewById(R.id.btnEsc);
		btnEsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/**
		 * 分享
		 */
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ShareActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 重做
		 */
		ImageButton btnRedo = (ImageButton) findViewById(R.id.btnRedo);
		// Restores every row, clears scores and popups, and replays the lesson from the listening
		// step.
		btnRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutRanking).setVisibility(View.INVISIBLE);
				for (int i = 0; i < mViewCount; i++) {
					mViewVisible[i] = true;
					mViews[i].setVisibility(View.VISIBLE);
					ContentView contentView = (ContentView) mViews[i].findViewById(R.id.viewContent);
					contentView.cancelPopup();
					contentView.setScores(null);
					contentView.setDisablePopup();
				}
				mStartRecording = false;
				mIsRecordOnce = false;
				mStudyComplete = false;
				mAdapter.notifyDataSetChanged();
				mBtnSkip.setVisibility(View.VISIBLE);
				mSoundPlay.start();
				mErrorCount = 0;
			}
		});
		delayToSavebmp();
		
		MyDatabase db = MyDatabase.getInstance(mContext);
		// Records the finished lesson (file, section, dialog, user and book name) in the local
		// database.
		db.insertWork(mWork);
	}
}
