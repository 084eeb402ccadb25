/*
 * Home screen that shows the current book's cover, a sliding side menu with the user's avatar and
 * nickname, and entry points to the catalog, the last studied position and other screens. It works
 * on two shared singletons: MySharedPreferences, whose mSaveInfo holds current and last book file
 * names, ids, position and scores, and FileFactory, which holds the open book file. setBookInfo
 * reopens FileFactory on a file and draws its cover. onResume reopens the book when the saved name
 * differs from the open one, then uploads scores if they changed. onPause saves the preferences
 * and onDestroy releases the file.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.book.CatalogActivity;
import cn.dorvemex.feverenglish.book.ContentActivity;
import cn.dorvemex.feverenglish.myinfo.InformationActivity;
import cn.dorvemex.feverenglish.myinfo.MessageActivity;
import cn.dorvemex.feverenglish.myinfo.MyWorkActivity;
import cn.dorvemex.feverenglish.myinfo.RankActivity;
import cn.dorvemex.feverenglish.myinfo.SettingActivity;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myfile.FileFactory;

import com.baidu.mobstat.StatService;
import com.open.circleImage.CircleImageView;
import com.open.slidingMenu.SlidingMenu;

import org.json.JSONObject;

import java.io.File;

public class HomeActivity extends Activity{
	protected static final String TAG = "HomeActivity";
	private Context mContext = null;
	/**
	 * Avatar and nickname last shown; setMenuUserInfo compares against them to skip unchanged
	 * updates.
	 */
	private String mUserAvatar = "";
	private String mUserName = "";
	/**
	 * Time of the last back press that showed the exit hint; 0 means none yet.
	 */
	private long mExitTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		mContext = this;
		Log.i(TAG, "onCreate");
		
		TextView tvChangeBook = (TextView)findViewById(R.id.tvChangeBook);
		tvChangeBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, ChangeBookActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		final SlidingMenu menu = (SlidingMenu) findViewById(R.id.slidingMenu);
		menu.setMenuRightPadding(300);
		addMenuClickListener();
		
		Button btnMenu = (Button)findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		
		View layoutHome = findViewById(R.id.layoutHome);
		layoutHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the main area only closes an open menu and otherwise does nothing.
				if(menu.isOpen()) {
					menu.closeMenu();
				}
			}
		});
		
	
		View btnLastWork = findViewById(R.id.btnLastWork);
		btnLastWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySharedPreferences preferences = MySharedPreferences.getInstance(HomeActivity.this);
				FileFactory factory = FileFactory.getInstance();

				Log.i(TAG, "bookId to bookId is : " + preferences.mSaveInfo.LastBookId);
				Log.i(TAG, "Continue to study: " + preferences.mSaveInfo.LastFilename);			
				// The path is MyFactory.getApPath() plus the saved name; if it is missing or not a
				// file, a toast is shown and the handler returns before the open book is touched.
				File f = new File(MyFactory.getApPath() + preferences.mSaveInfo.LastFilename);
				if( !f.exists() || !f.isFile()){
					Tips.MyToast.show(HomeActivity.this, Tips.MyToast.MSG_NoLASTFILE);
					return;
				}
				// setBookInfo releases the current book before opening, so on failure the current
				// book, filename, is reopened to restore the factory and the cover.
				boolean isOk = setBookInfo(preferences.mSaveInfo.LastFilename);
				if (!isOk) {
					setBookInfo(preferences.mSaveInfo.filename);
					Tips.MyToast.show(HomeActivity.this, Tips.MyToast.MSG_FILEERROR);
				}
				else {
					// The current book switches to the last one only after it opened, and the
					// section address is restored before the content screen starts. Another book's
					// scores are cleared as onResume clears them on a book change.
					if (!preferences.mSaveInfo.LastFilename.equals(preferences.mSaveInfo.filename)) {
						preferences.mSaveInfo.mScoreFromHttp = "";
						preferences.mSaveInfo.Scroes = "";
					}
					preferences.mSaveInfo.filename = preferences.mSaveInfo.LastFilename;
					preferences.mSaveInfo.bookId = preferences.mSaveInfo.LastBookId;
					factory.setSectAdr(preferences.mSaveInfo.LastAddr);
					Intent intent = new Intent(HomeActivity.this,ContentActivity.class);
					intent.putExtra("position", preferences.mSaveInfo.position);
					HomeActivity.this.startActivity(intent);
				}
			}
		});
		
		ImageView img = (ImageView)findViewById(R.id.imgCover);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the menu is open, a cover tap only closes it.
				if (menu.isOpen()) {
					menu.closeMenu();
				} else {
					MySharedPreferences preferences = MySharedPreferences.getInstance(mContext);
					FileFactory.getInstance();
					
					//带返回值判断
					boolean isOk = setBookInfo(preferences.mSaveInfo.filename);
					if(isOk)
					{
						Intent intent = new Intent(mContext, CatalogActivity.class);
						HomeActivity.this.startActivity(intent);
					}else
					{
						Tips.MyToast.show(HomeActivity.this, Tips.MyToast.MSG_FILE_NOTFOUND);
					}
				}
			}
		});
		
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		// Saved info is read before the book name is taken from mSaveInfo; isInit true writes the
		// nickname even if it equals mUserName.
		preferences.readInfo();
		setBookInfo(preferences.mSaveInfo.filename);
		setMenuUserInfo(true);
		// Both scores are reset to "", so updataReciteInfo returns early until they are filled
		// again.
		preferences.mSaveInfo.mScoreFromHttp = "";
		preferences.mSaveInfo.Scroes = "";
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// handled stays true for the two presses consumed here: closing an open menu and the first
		// back press.
		boolean handled = true;
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	SlidingMenu menu = (SlidingMenu) findViewById(R.id.slidingMenu);
	    	if (menu.isOpen()) {
				menu.closeMenu();
				break;
			}
	    	// Example: a press at 5000 ms with mExitTime 0 shows the hint and stores 5000; a press
	    	// at 6500 ms is 1500 ms later, so it falls through to super.onKeyUp.
	    	if (System.currentTimeMillis() - mExitTime > 2000) {
				Tips.MyToast.show(HomeActivity.this, Tips.MyToast.MSG_CLICKBACK_AGAIN);
				mExitTime = System.currentTimeMillis();
				break;
			}
	    	// second press within the interval: let the default handling exit
	    default:
	    	handled = super.onKeyUp(keyCode, event);
	    	break;
	    }
	    
	    return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// With isInit false, the nickname is rewritten only if it differs from mUserName.
		setMenuUserInfo(false);
		
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		FileFactory factory = FileFactory.getInstance();
		Log.v(TAG, "factory file:" + factory.getFilename());
		Log.v(TAG, "preferences file:" + preferences.mSaveInfo.filename);
		// 如果书本变化，则刷新数据
		if(! factory.getFilename().equals(preferences.mSaveInfo.filename)) {
			preferences.mSaveInfo.mScoreFromHttp = "";
			preferences.mSaveInfo.Scroes = "";
			setBookInfo(preferences.mSaveInfo.filename);
		}
		// Runs after the possible clear, so a book change skips the upload.
		updataReciteInfo();
		StatService.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.v(TAG + ".onPause", "onPause");
		StatService.onPause(this);
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		// Writes mSaveInfo back on each pause, including the names changed by the button handlers.
		preferences.saveInfo();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.v(TAG + ".onDestroy", "onDestroy");
		FileFactory factory = FileFactory.getInstance();
		// Releases the shared book file that setBookInfo opened.
		factory.release();
	}
	
	private void updataReciteInfo() {
		Log.i(TAG, "updataReciteInfo() 00000000 11!");
		MyUrlConnection connect = MyUrlConnection.getInstance(this);
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		// Nothing is sent while either score is the "" set by onCreate or onResume, or when the
		// local scores equal the last ones the server accepted.
		if(preferences.mSaveInfo.Scroes == "" || preferences.mSaveInfo.mScoreFromHttp == "") {
			Log.i(TAG, "first come !");
			return;
		} else if(preferences.mSaveInfo.Scroes.equals(preferences.mSaveInfo.mScoreFromHttp)) {
			return;
		}
		// bookId is joined to "" so it is passed as a string.
		connect.updataReciteInfo("" + preferences.mSaveInfo.bookId, 
				preferences.mSaveInfo.Scroes, new MyUrlConnection.UrlListener() {
			
			@Override
			public void onResult(Object result) {
				Log.i(TAG, "updataReciteInfo -- onResult " + result.toString());
				MySharedPreferences preferences = MySharedPreferences.getInstance(HomeActivity.this);
				// On success the scores become the server copy, so the same scores are not sent
				// again.
				preferences.mSaveInfo.mScoreFromHttp = preferences.mSaveInfo.Scroes;
			}
			
			@Override
			public void onError(String msg) {
				Log.i(TAG, "updataReciteInfo -- onError " + msg);
			}
		});
	}
	
	/**
	 * Each menu row starts its own screen, with mContext being this activity.
	 */
	private void addMenuClickListener(){
		View layoutHead = findViewById(R.id.layoutHead);
		layoutHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InformationActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		View layoutRank = findViewById(R.id.layoutRank);
		layoutRank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RankActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		View layoutMessage = findViewById(R.id.layoutMessage);
		layoutMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MessageActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		View layoutWork = findViewById(R.id.layoutWork);
		layoutWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyWorkActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		View layoutSetting = findViewById(R.id.layoutSetting);
		layoutSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
	}
	
	private void setMenuUserInfo(boolean isInit) {
		final UserInfo info = UsersUtil.getUserInfo(mContext);
		final CircleImageView imageView = (CircleImageView)findViewById(R.id.icon);
		// Only a changed avatar is reloaded; values of length 1 or less go to
		// MyFactory.setHeadBitmap, and longer ones are downloaded.
		if( (! info.mAvatar.equals(mUserAvatar))) {
			if(info.mAvatar.length() > 1) {
				MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
				connect.downloadImage(info.mAvatar, new MyUrlConnection.UrlListener() {
					@Override
					public void onResult(Object result) {
						imageView.setImageBitmap((Bitmap)result);
						// mUserAvatar changes only after a successful download, so a failed
						// download is tried again on the next resume.
						mUserAvatar = info.mAvatar;
					}
					
					@Override
					public void onError(String msg) {
						Log.e(TAG, "[setMenuUserInfo] load head image fail");
					}
				});
			} else {
				MyFactory.setHeadBitmap(imageView, info.mAvatar);
			}
		}

		if( isInit || (! info.mNickName.equals(mUserName))) {
			TextView tvUsername = (TextView) findViewById(R.id.tvUsername);
			// An empty nickname shows a placeholder label instead.
			if(info.mNickName.equals("")) {
				tvUsername.setText("未命名");
			} else {
				tvUsername.setText(info.mNickName);
			}
			mUserName = info.mNickName;
		}
	}
	
	private boolean setBookInfo(String filename) {
		boolean result = true;

		ImageView img = (ImageView)findViewById(R.id.imgCover);
		FileFactory factory = FileFactory.getInstance();
		// Releasing before opening means a failed open leaves no book loaded; callers reopen
		// another book where needed.
		factory.release();
		factory.open(filename);
		
		if(factory.check()) {
			FileFactory.ModuleHead head = new FileFactory.ModuleHead();
			JSONObject data = factory.getHeadJson(head);
			// A missing "cover" yields "": the book opens with the failure cover.
			String cover = data.optString("cover");
			if (cover.isEmpty()) {
				img.setImageResource(R.drawable.fail_book);
			} else {
				// The image address is head.resAdr plus the numeric cover plus 12; e.g. resAdr
				// 1000 and cover "40" give 1052. A non-numeric cover throws NumberFormatException.
				int imgAdr = head.resAdr + Integer.parseInt(cover) + 12;
				img.setImageBitmap(factory.getImageBitmap(imgAdr));
			}
		} else {
			img.setImageResource(R.drawable.fail_book);
			Log.e(TAG, "factory check:false");
			// Only a failed check returns false; an empty cover still counts as opened.
			result = false;
		}
		return result;
	}
}
