/*
 * Lets the signed-in user edit their profile: avatar, gender, nickname, birthday, tags and a
 * recorded voice introduction, all on one screen with an overlay panel for choosing a new avatar.
 * Two UserInfo objects are kept: mUserInfoLast as loaded from UsersUtil and mUserInfoNew, which
 * every widget listener writes into. On save, uploadUserInfo compares them, uploads a changed
 * local avatar image and a new recording first, and only when both wait flags are clear does
 * updateUserInfo send the profile and store it locally. Recording is capped by a one-shot Timer
 * whose task posts the stop back to the main thread through mHandler.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.feverenglish.wheel.WheelMainActivity;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myview.ChecksView;

import com.open.ring.RingToggleButton;
import com.dralatro.speech.MyPlayer;
import com.dralatro.speech.MyRecorderMp3;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InformationActivity extends Activity{
	protected static final String TAG = "InformationActivity";
	/**
	 * Result code for WheelMainActivity; onActivityResult treats codes 1, 2 and 3 as album pick,
	 * camera shot and crop, so the date picker uses 4.
	 */
	public static final int REQUESTCODE_DATE = 4;

	private static final int SCREEN_INFORMATION = 0;//个人资料页面
	private static final int SCREEN_CHANGEHEAD = 1;//更换头像页面
	/**
	 * Read by the back button: it finishes the activity only on the information screen, and
	 * otherwise returns from the change-avatar panel.
	 */
	private int mScreen = SCREEN_INFORMATION;
	
	private TextView mTvTitle;
	private View mLayoutChangeHead;
	private ImageView mImgHead =null;
	private Context mContext=null;
	/**
	 * mUserInfoLast is the profile as loaded; mUserInfoNew is built from it and edited by the
	 * listeners, and needSaveUserInfo compares the two.
	 */
	private UserInfo mUserInfoLast;
 	private UserInfo mUserInfoNew;
 	
 	/**
 	 * True while the matching file upload is in flight; updateUserInfo returns early until both
 	 * are false.
 	 */
 	private boolean waitUploadAvatar = false;
 	private boolean waitUploadIntroduction = false;
	

 	/**
 	 * 20 * 1000 = 20000 ms, the delay handed to Timer.schedule before recording is forced to stop.
 	 */
 	protected static final int RECORD_MAXTIMER = 20*1000;//20s
 	private static final String RECORD_FILENAME = "introduction.mp3";
 	
	private MyRecorderMp3 mRecorder = null;
	TimerTask	mTimerTask =  null; 	
	Timer 		mTimer = null;
	private MyPlayer mPlayer = null;
	
	private TextView mTvDate=null;
	private Handler mHandler=null;
	
	
	/**
	 * Set by stopRecord whenever a recorder exists and cleared only after the audio upload
	 * succeeds, so it marks a recording that the server has not yet received.
	 */
	private boolean haveNewIntroduction = false;
	private String introductionPath = null;
	
	private EditText editName = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		mScreen = SCREEN_INFORMATION; 
		mContext=this;
		mHandler=new Handler();
		mUserInfoLast = UsersUtil.getUserInfo(mContext);
		mUserInfoNew = new UserInfo(mUserInfoLast);
		
		haveNewIntroduction = false;
		// App path + MD5 of the user id + "introduction.mp3", so each user has their own file; the
		// same path is used for recording, playback, the existence check and the upload.
		introductionPath =MyFactory.getApPath()+UsersUtil.stringToMD5(mUserInfoNew.mUid)+RECORD_FILENAME;
		
		//返回键
		View viewEsc = (View) findViewById(R.id.tvBack);
		viewEsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(mScreen==SCREEN_INFORMATION){
					finish();
				}else{
					showInformationScreen();
				}
			}
		});		

		//显示头像
		mImgHead = (ImageView) findViewById(R.id.imgHead);
		// An empty avatar leaves the layout's image; a one-character value is a default-head index
		// ("0" to "3", set by the default-head buttons), and anything longer is downloaded as a
		// remote image.
		if(!mUserInfoNew.mAvatar.equals("")){
			if(mUserInfoNew.mAvatar.length()>1){
				MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
				connect.downloadImage(mUserInfoLast.mAvatar, new MyUrlConnection.UrlListener() {

					@Override
					public void onResult(Object result) {
						mImgHead.setImageBitmap((Bitmap)result);
					}

					@Override
					public void onError(String msg) {
						Log.e("HomeActivity", "[setMenuUserInfo] load head image fail");
					}
				});				
			}else{
				MyFactory.setHeadBitmap(mImgHead, mUserInfoNew.mAvatar);
			}			
		}
		

		//更换头像页面
		mLayoutChangeHead = findViewById(R.id.layoutChangeHead);
		addChangeHeadImageListener();		

		mLayoutChangeHead.setVisibility(View.INVISIBLE);		
		

		//设置标题
		mTvTitle = (TextView) findViewById(R.id.tvTitle);		
		
		
		//设置性别
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroupSex);
		// The listener is attached before the initial setChecked below, so that call also writes
		// mGender, with the value it already holds. Any gender other than "1" shows as male.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.btnMale:
					mUserInfoNew.mGender = "0";
					break;

				case R.id.btnFeMale:
					mUserInfoNew.mGender = "1";
					break;

				default:
					break;
				}
			}
		});
		if(mUserInfoNew.mGender.equals("1")){
			((RadioButton) findViewById(R.id.btnFeMale)).setChecked(true);
		}else{
			((RadioButton) findViewById(R.id.btnMale)).setChecked(true);
		}
		
		//设置昵称
		editName = (EditText) findViewById(R.id.editUsername);
		// Added before setText, so filling the field also writes the same nickname back into
		// mUserInfoNew.
		editName.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
				mUserInfoNew.mNickName=s.toString();
			}
		});		
		editName.setText(mUserInfoNew.mNickName);
		// The cursor appears on tap; dispatchTouchEvent hides it again together with the keyboard.
		editName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editName.setCursorVisible(true);
			}
		});
		
		//选择日期
		mTvDate=(TextView) findViewById(R.id.tvDate);
		mTvDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current birthday is passed in; the chosen date comes back through
				// onActivityResult under REQUESTCODE_DATE.
				Intent intent = new Intent(InformationActivity.this, WheelMainActivity.class);
				intent.putExtra("date", mUserInfoNew.mBirthday);
	            startActivityForResult(intent, REQUESTCODE_DATE);				
			}
		});
		mTvDate.setText(mUserInfoNew.mBirthday);
		
		
		//录音
		RingToggleButton toggleRecord = (RingToggleButton) findViewById(R.id.toggleRecord);
		toggleRecord.setOnRingCheckedChangeListener(new RingToggleButton.OnRingCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starting a recording unchecks play, which sends the play listener into its
				// stopPlay branch if it was playing.
				if(isChecked){
					startRecord();//开始录音
					ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
					togglePlay.setChecked(false);
				}else{
					stopPlay();//停止播放
					stopRecordTimer();//停止录音计时
					stopRecord();//停止录音					
					ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
					togglePlay.setEnabled(true);					
				}
			}
		});
		
		//播放录音
		ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
		togglePlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					RingToggleButton toggleRecord = (RingToggleButton) findViewById(R.id.toggleRecord);					
					Log.i(TAG, "isChecked: "+ toggleRecord.isChecked());
					// Play refuses while recording: it unchecks itself, which re-enters this
					// listener with false and calls stopPlay, then shows a toast.
					if(toggleRecord.isChecked()){
						ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
						togglePlay.setChecked(false);
						Toast.makeText(mContext, "录音中...", Toast.LENGTH_SHORT).show();
					}else{
						Log.i(TAG, "startPlay: "+ toggleRecord.isChecked());
						startPlay();//开始播放					
					}
				}else{
					stopPlay();//停止播放					
				}
			}
		});
		// At startup playback is possible only if an earlier recording exists at introductionPath.
		togglePlay.setEnabled(hasRecordFile());
		
		//标签
		ChecksView tagView = (ChecksView) findViewById(R.id.checksLabel);
		tagView.setTags(mUserInfoNew.mTag);
		
		//保存
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MyFactory.checkNetworkConnection(InformationActivity.this)){
					uploadUserInfo();
				}else{
					Tips.MyToast.show( InformationActivity.this, Tips.MyToast.MSG_NO_NETWORK);
				}
			}
		});		
	}
	
	@Override  
	public boolean dispatchTouchEvent(MotionEvent ev) {  
	    System.out.println("touchEvent.out");
	    if (ev.getAction() ==MotionEvent.ACTION_DOWN) {  
	        View v = getCurrentFocus();   
	        if (UsersUtil.isShouldHideInput(v, ev)) {           
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	            if (imm != null && imm.isActive()) {
	            	System.out.println("touchEvent.hide input");
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	  	            editName.setCursorVisible(false);
	            }               
	            return super.dispatchTouchEvent(ev);  
	        }             
	    } 
	    return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);  
	}  
	
	
	//判断当前是否有录音文件
	private boolean hasRecordFile(){
		File f = new File(introductionPath);
        return f.isFile()&&f.exists();
	}
	
	@Override   
	protected void  onDestroy(){
		super.onDestroy();
		// Releases the recorder and player, if they were ever created, and the recording's time limit.
		stopRecordTimer();
		if(mRecorder !=null){
			mRecorder.release();
			mRecorder=null;
		}
		if(mPlayer !=null){
			mPlayer.release();
			mPlayer=null;
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch(requestCode){
		// An album pick is handed on to be cropped to 150 x 150; the crop returns under code 3.
		case 1://相册
            if (data != null) {  
                Uri albumUri = data.getData();  
                Log.i("onActivityResult", "xxxUri="+albumUri.toString());
                ReplaceImageByCrop.startCrop(this, albumUri,150,150);                    
            }  
            break;  
  
        // ReplaceImageByCrop.in_uri is where the camera was told to write; cropping starts only if
        // a file really exists there.
        case 2://拍照
        	Log.i("onActivityResult", "in_uri="+ReplaceImageByCrop.in_uri);
            File file = new File(ReplaceImageByCrop.in_uri.getPath());  
            if (file.isFile()) {  
            	ReplaceImageByCrop.startCrop(this,ReplaceImageByCrop.in_uri,150,150);                
            } else {  
                System.out.println("图片文件不存在");  
            }
            break; 
            
        case 3://裁剪
        	Log.i("onActivityResult", "out_uri="+ReplaceImageByCrop.out_uri);
            // A cancelled crop leaves the avatar as it was.
            if (resultCode != RESULT_OK) {
                break;
            }
            // The avatar becomes a local file path, longer than one character, so the next save
            // uploads it as an image.
            mUserInfoNew.mAvatar = ReplaceImageByCrop.out_uri.getPath();
            Bitmap photoBitmap= BitmapFactory.decodeFile( mUserInfoNew.mAvatar ); 
            Drawable drawable = new BitmapDrawable(photoBitmap);
            mImgHead.setImageDrawable(drawable);
            showInformationScreen();
            break;
        case REQUESTCODE_DATE:
        	// data is null when the picker returns no intent; the birthday then stays unchanged.
        	if(data != null){
        		String date=data.getStringExtra("date");
        		mTvDate.setText(date);
        		mUserInfoNew.mBirthday=date;
        	}
        	break;
        default:
        	break;
        } 
	} 
		
	/**
	 * Wires the avatar click, which opens the change-avatar panel, and the panel's sources:
	 * camera, album and four built-in heads.
	 */
	private void addChangeHeadImageListener(){
		mImgHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeheadScreen();
			}
		});
		
		//相机
		View imgPhoto = findViewById(R.id.imgPhoto);
		 imgPhoto.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		ReplaceImageByCrop.CallCamera.startForResult(InformationActivity.this);
         		Log.i("onClick", "CallCamera.start");
         	}
         });
		 
		//相册
		View imgAlbum = findViewById(R.id.imgAlbum);
		imgAlbum.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ReplaceImageByCrop.CallAlbum.startForResult(InformationActivity.this);
        		Log.i("onClick", "CallAlbum.start");
        	}
        });
		
		//默认头像0
		View imgDefaultHead0 = findViewById(R.id.imgDefaultHead0);
		imgDefaultHead0.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		mImgHead.setImageResource(R.drawable.changehead_default0);
         		showInformationScreen(); 
         		// A one-character value marks a built-in head; uploadUserInfo skips the file
         		// upload for it and sends the index as it is.
         		mUserInfoNew.mAvatar="0";
         	}
         });
		
		//默认头像1
		View imgDefaultHead1 = findViewById(R.id.imgDefaultHead1);
		imgDefaultHead1.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		mImgHead.setImageResource(R.drawable.changehead_default1);
         		showInformationScreen();  
         		mUserInfoNew.mAvatar="1";
         	}
         });
		
		//默认头像2
		View imgDefaultHead2 = findViewById(R.id.imgDefaultHead2);
		imgDefaultHead2.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		mImgHead.setImageResource(R.drawable.changehead_default2);
         		showInformationScreen(); 
         		mUserInfoNew.mAvatar="2";
         	}
         });
		
		//默认头像3
		 View imgDefaultHead3 = findViewById(R.id.imgDefaultHead3);
		 imgDefaultHead3.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		mImgHead.setImageResource(R.drawable.changehead_default3);
         		showInformationScreen(); 
         		mUserInfoNew.mAvatar="3";
         	}
         });
	}
	private void showInformationScreen(){
		mScreen = SCREEN_INFORMATION;
		mLayoutChangeHead.setVisibility(View.INVISIBLE);
		mTvTitle.setText("个人资料");
	}
	private void showChangeheadScreen(){
		mScreen = SCREEN_CHANGEHEAD; 
		mTvTitle.setText("更换头像");
		mLayoutChangeHead.setVisibility(View.VISIBLE);
	}	
	
	
	
	/**
	 * Any differing field, or a recording not yet uploaded, counts as a change; mTag must already
	 * hold the tags read from the view, which uploadUserInfo does first.
	 */
	private boolean needSaveUserInfo(){
		if( 	(!mUserInfoLast.mAvatar.equals(mUserInfoNew.mAvatar)) ||	
				(!mUserInfoLast.mNickName.equals(mUserInfoNew.mNickName)) ||
				(!mUserInfoLast.mGender.equals(mUserInfoNew.mGender))||
				(!mUserInfoLast.mBirthday.equals(mUserInfoNew.mBirthday))||
				(  haveNewIntroduction  )||
				(!mUserInfoLast.mTag.equals(mUserInfoNew.mTag))
		){
			return true;
		}
		return false;
	}
	
	private void uploadUserInfo() {
		// Tags are not tracked live; they are read from the view only at save time.
		ChecksView tagView = (ChecksView) findViewById(R.id.checksLabel);
		mUserInfoNew.mTag = tagView.getTags();
		// A blank or whitespace-only nickname aborts the save before the recording is touched.
		if(mUserInfoNew.mNickName==null||mUserInfoNew.mNickName.trim().length()<1){
			Tips.MyToast.show( InformationActivity.this, Tips.MyToast.MSG_NICKNAME_NULL);
			return;
		}
		// Once something was recorded here, stopRecord marks the introduction as new, so
		// needSaveUserInfo reports a change and the file at introductionPath is uploaded.
		stopRecord();
		// If recording was on, unchecking runs the record listener's off branch: stop playback,
		// cancel the timer, stop again.
		RingToggleButton toggleRecord = (RingToggleButton) findViewById(R.id.toggleRecord);
		toggleRecord.setChecked(false);
		
		ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
		togglePlay.setEnabled(true);
		togglePlay.setChecked(false);
		
		// Both wait flags are reset so a failed earlier attempt cannot block this one.
		if(needSaveUserInfo()){
			waitUploadAvatar = false;
			waitUploadIntroduction=false;
			Tips.MyProgress.show(mContext);
			MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
			MyUrlConnection.setAccessToken(UsersUtil.getAccessToken(this));
			
			//上传头像
			if(!mUserInfoLast.mAvatar.equals(mUserInfoNew.mAvatar) && (mUserInfoNew.mAvatar.length()>1)){
				waitUploadAvatar = true;
				connect.upLoadFile( MyUrlConnection.FILE_TYPE_IMAGE, mUserInfoNew.mAvatar, new MyUrlConnection.UrlListener() {
					@Override
					public void onResult(Object result)  {	
						Log.i("upLoadFile", "result="+result);
						// The server's fullpath replaces the local path before the profile is
						// sent.
						JSONObject userfile = ((JSONObject)result).optJSONObject("userfile");
						mUserInfoNew.mAvatar = userfile.optString("fullpath");
						waitUploadAvatar = false;
						updateUserInfo();
					}

					@Override
					public void onError(String msg) {
						Tips.MyProgress.close();
						Tips.MyToast.show(mContext, Tips.MyToast.MSG_SAVE_FAIL);
					}
				});
			}
			
			//上传录音
			if(haveNewIntroduction){
				waitUploadIntroduction = true;
				System.out.println("上传前的：" + "mIntroduction：" +mUserInfoNew.mIntroduction );
				connect.upLoadFile( MyUrlConnection.FILE_TYPE_AUDIO, introductionPath,new MyUrlConnection.UrlListener() {
					@Override
					public void onResult(Object result) {		
						JSONObject userfile = ((JSONObject)result).optJSONObject("userfile");
						mUserInfoNew.mIntroduction = userfile.optString("fullpath");
						System.out.println("上传后存储的服务器返回来的：" + "mIntroduction：" +mUserInfoNew.mIntroduction );
						waitUploadIntroduction = false;
						haveNewIntroduction=false;
						updateUserInfo();
					}

					@Override
					public void onError(String msg) {
						Tips.MyProgress.close();
						Tips.MyToast.show(mContext, Tips.MyToast.MSG_SAVE_FAIL);
					}
				});
			}		
			 
			// With no uploads this sends at once. With both: flags (true, true) make this call
			// return; the avatar callback leaves (false, true) and returns; the audio callback
			// reaches (false, false) and sends.
			updateUserInfo();
			
		}else{//INFO unChange
			Tips.MyToast.show(mContext, Tips.MyToast.MSG_SAVE_SUCCESS);
		}
	}
	
	private void updateUserInfo(){
		// Whichever upload finishes last triggers the actual profile update.
		if(waitUploadIntroduction==true || waitUploadAvatar==true) return;
		
		Tips.MyProgress.show(mContext);
		MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
		connect.updateUserInfo( mUserInfoNew, new MyUrlConnection.UrlListener() {
			@Override
			public void onResult(Object result) {
				Tips.MyProgress.close();
				System.out.println("上传信息时的回应："+result);
				Tips.MyToast.show(mContext, Tips.MyToast.MSG_SAVE_SUCCESS);
				// The local copy is written only after the server accepts the update.
				UsersUtil.saveUserInfo(InformationActivity.this.mContext, mUserInfoNew);
			}
			@Override
			public void onError(String msg) {
				Tips.MyProgress.close();
				Tips.MyToast.show(mContext, Tips.MyToast.MSG_SAVE_FAIL);
			}
		});		
	}
	
	private void startRecordTimer(){
		// Cancels any pending limit first, so at most one timer runs.
		stopRecordTimer();
		Log.i(TAG, "RecordTimer start:..");		
		mTimerTask = new TimerTask(){
			@Override
			public void run() {
				Log.i(TAG, "00 Record max time! must force to stop record!");
				// TimerTask runs on the Timer's own thread; the Handler, created in onCreate on
				// the main thread, moves the UI work back there.
				mHandler.post(new Runnable(){
					public void run(){
						Log.i(TAG, "11 Record max time! must force to stop record!");
						stopRecord();
						RingToggleButton toggleRecord = (RingToggleButton) findViewById(R.id.toggleRecord);
						// Unchecking also fires the record listener's off branch, which stops the
						// recorder a second time.
						toggleRecord.setChecked(false);
						ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
						togglePlay.setEnabled(true);										
						togglePlay.setChecked(false);										 
					}
				});
			}			
		};
		// A cancelled Timer cannot schedule again, so each recording gets a new one.
		mTimer = new Timer();		
		mTimer.schedule(mTimerTask, RECORD_MAXTIMER);
	}
	
	private void stopRecordTimer(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTimerTask!=null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	private void  startRecord(){		
		if(mRecorder ==null){
			mRecorder = new MyRecorderMp3();
		}		
		// Each recording overwrites the same file at introductionPath.
		mRecorder.start(introductionPath);
		System.out.println("录音保存地址："+introductionPath);
		startRecordTimer();
	}
		
	private void stopRecord(){
		if(mRecorder != null){
			mRecorder.stop();
			// Set whenever a recorder exists, whether or not it was recording at the time.
			haveNewIntroduction = true;
		}
	}
	
	private void startPlay(){
		if(mPlayer==null){
			mPlayer = new MyPlayer();
		}
		mPlayer.start(introductionPath);
		// When playback ends on its own, the play toggle is unchecked so its state matches.
		mPlayer.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				ToggleButton togglePlay = (ToggleButton) findViewById(R.id.togglePlay);
				togglePlay.setChecked(false);
			}
		});
	}
	
	private void stopPlay(){
		// Does nothing if nothing has been played yet.
		if(mPlayer!=null){
			mPlayer.stop();
		}
	}
	
	
}
