/*
 * Keeps the reading position and list choices in a private preferences file named myinfo through
 * one shared object. readInfo copies each stored key into the public mSaveInfo, using defaults for
 * missing keys. saveInfo writes each of those fields back and commits, and callers change
 * mSaveInfo between the two. Scroes and mScoreFromHttp are held in memory only, since neither
 * method reads or writes them.
 */
package cn.dorvemex.data;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	
	private static MySharedPreferences mInstance = null;
	private Context mContext = null;
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.Editor mEditor;
	
	private static final String KEY_IS_FIRST = "isfirst";
	private static final String KEY_BOOK_ID = "bookid";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_LastBOOKID = "lastbookid";
	private static final String KEY_LastFILENAME = "lastfilename";
	private static final String KEY_LastADDR = "lastaddr";
	private static final String KEY_POSITION = "position";
	private static final String KEY_MESSAGE_TIME = "msgtime";
	private static final String KEY_GRADE_SEL = "grade";
	private static final String KEY_PUBLISH_SEL = "publish";
	private MySharedPreferences(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Keeps the first context it is given; later calls return the same object until close clears
	 * it.
	 */
	public static MySharedPreferences getInstance(Context context)
	{
		if (mInstance == null) {
			mInstance = new MySharedPreferences(context);
		}
		return mInstance;
	}
	
	/**
	 * Inner, not static, so each instance is tied to a MySharedPreferences object; the defaults
	 * here hold until readInfo runs.
	 */
	public class SaveInfo
	{
		public boolean isFirst = true;
		public int bookId = 0;
		public String filename = "";
		public String LastFilename = "";
		public int LastBookId = 0;	// 上一次打开的书籍id
		public int LastAddr;
		public int position = -1;
		public int getMessageTime = 0;	// 上一次获取消息的时间
		public int grade;	// 年级编号
		public int publishId;	// 版本编号
		public String Scroes;
		public String mScoreFromHttp;
	}
	
	public SaveInfo mSaveInfo = new SaveInfo();
	
	public void readInfo()
	{
		// The preferences object is fetched lazily here and in saveInfo, so the two can be called
		// in either order.
		if (mSharedPreferences == null) {
			mSharedPreferences = mContext.getSharedPreferences("myinfo", Context.MODE_PRIVATE);
		}
		mSaveInfo.isFirst = mSharedPreferences.getBoolean(KEY_IS_FIRST, true);
		mSaveInfo.bookId = mSharedPreferences.getInt(KEY_BOOK_ID, 0);
		mSaveInfo.LastBookId = mSharedPreferences.getInt(KEY_LastBOOKID, 0);
		// With no stored file name the default is english900.rdg, not an empty string.
		mSaveInfo.filename = mSharedPreferences.getString(KEY_FILENAME, "english900.rdg");
		mSaveInfo.LastFilename = mSharedPreferences.getString(KEY_LastFILENAME, "");
		mSaveInfo.LastAddr = mSharedPreferences.getInt(KEY_LastADDR, 0);
		mSaveInfo.position = mSharedPreferences.getInt(KEY_POSITION, -1);
		mSaveInfo.getMessageTime = mSharedPreferences.getInt(KEY_MESSAGE_TIME, 0);
		mSaveInfo.grade = mSharedPreferences.getInt(KEY_GRADE_SEL, 0);
		mSaveInfo.publishId = mSharedPreferences.getInt(KEY_PUBLISH_SEL, 0);
	}
	
	public void saveInfo()
	{
		if (mSharedPreferences == null) {
			mSharedPreferences = mContext.getSharedPreferences("myinfo", Context.MODE_PRIVATE);
		}
		// One editor is reused across calls; every key is put each time, so each stored value is
		// replaced, and commit writes synchronously.
		if (mEditor == null) {
			mEditor = mSharedPreferences.edit();
		}
		mEditor.putBoolean(KEY_IS_FIRST, mSaveInfo.isFirst);
		mEditor.putInt(KEY_BOOK_ID, mSaveInfo.bookId);
		mEditor.putInt(KEY_LastBOOKID, mSaveInfo.LastBookId);
		mEditor.putString(KEY_FILENAME, mSaveInfo.filename);
		mEditor.putString(KEY_LastFILENAME, mSaveInfo.LastFilename);
		mEditor.putInt(KEY_LastADDR, mSaveInfo.LastAddr);
		mEditor.putInt(KEY_POSITION, mSaveInfo.position);
		mEditor.putInt(KEY_MESSAGE_TIME, mSaveInfo.getMessageTime);
		mEditor.putInt(KEY_GRADE_SEL, mSaveInfo.grade);
		mEditor.putInt(KEY_PUBLISH_SEL, mSaveInfo.publishId);
		mEditor.commit();
	}
	
	/**
	 * Only forgets the shared object; the next getInstance makes a new one whose mSaveInfo starts
	 * from the defaults until readInfo runs.
	 */
	public void close()
	{
		if (mInstance != null) {
			mInstance = null;
		}
	}
}
