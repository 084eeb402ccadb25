/*
 * Stores the grade and publisher lists, downloaded books, messages, recorded works and invites in
 * one SQLite file under the app's files directory. getInstance makes a single shared object whose
 * constructor creates or checks the schema. After that, each public method opens the file through
 * OprateSQLite, builds its SQL by joining quoted values passed through escape, reads or writes,
 * and closes the file again before returning. Rows come back as DataInfo holders read by column
 * position, so the column order in the CREATE statements and in each read loop must match.
 */
package cn.dorvemex.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import cn.dorvemex.data.DataInfo.BookInfo;
import cn.dorvemex.data.DataInfo.InviteInfo;
import cn.dorvemex.data.DataInfo.MessageInfo;
import cn.dorvemex.data.DataInfo.PublishInfo;
import cn.dorvemex.data.DataInfo.WorkInfo;

public class MyDatabase {
	/**
	 * Set by the first getInstance and cleared by close.
	 */
	private static MyDatabase mInstance = null;
	private String mPath = null;
	public static final String DB_FILENAME = "fever_english.db";
	private String mFilename;
	/**
	 * Shared by every method: each public method opens its handle on entry and closes it before
	 * returning.
	 */
	private OprateSQLite mSqLite = new OprateSQLite();
	/**
	 * Holds the cursor of the query run last; each method closes it before returning whenever the
	 * query produced one.
	 */
	private Cursor mCursor = null;
	
	private static final String TABLE_GRADE = "grade";
	private static final String TABLE_BOOK = "book";
	private static final String TABLE_MESSAGE = "message";
	private static final String TABLE_WORK = "work";
	private static final String TABLE_INVITE = "invite";
	// Both lists start with id 0 ("all"), so an id is unique within its type.
	private static final String GRADE_COLUM = "id int,name varchar(64),type int,unique(id,type)";
	/**
	 * The file name is joined to mPath by plain concatenation, so the path needs a trailing slash,
	 * as getInstance supplies; with null the bare file name is used.
	 */
	private MyDatabase(String path)
	{
		mPath = path;
		mFilename = mPath == null ? DB_FILENAME : mPath + DB_FILENAME;
		assertDatebase();
	}
	
	/**
	 * Prefixes the message with "rs-" under one tag; a type other than 'e', 'w' or 'i' logs
	 * nothing.
	 */
	private void myLog(char type, String message) {
		switch (type) {
		case 'e':
			Log.e("DatabasePoem", "rs-" + message);
			break;
		case 'w':
			Log.w("DatabasePoem", "rs-" + message);
			break;
		case 'i':
			Log.i("DatabasePoem", "rs-" + message);
			break;
		}
	}
	
	// 转义单引号, 用于拼接到SQL字符串常量中
	private static String escape(String value)
	{
		// String.valueOf turns null into the text "null", so a null field is stored as that word;
		// for example it's becomes it''s, which SQL reads back as it's.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Builds the object on the first call from the app's files directory plus a slash; later calls
	 * ignore the context and return the same object until close clears it.
	 */
	public static MyDatabase getInstance(Context context)
	{
		if (mInstance == null) {
			mInstance = new MyDatabase(context.getFilesDir().getAbsolutePath()+"/");
		}
		return mInstance;
	}
	
	/**
	 * Tables are created only when the file does not exist yet. An existing file is opened without
	 * changes, so a schema edit here only affects new installs; only a grade table from before,
	 * with one unique id for both lists, is made again (it holds nothing but the server's lists).
	 */
	private void assertDatebase()
	{
		if (mPath != null) {
			File dir = new File(mPath);
			if (!dir.exists()) {
				// mkdir makes only the last directory level, not missing parents.
				dir.mkdir();
			}
		}
		File file = new File(mFilename);
		if (!file.exists()) {
			mSqLite.openOrCreate(mFilename);
			String colum = GRADE_COLUM;
			/*
			 * 1 --- 年级
			 * 2 --- 出版社
			 */
			mSqLite.createTable(TABLE_GRADE, colum);
			
			// time holds System.currentTimeMillis of the last insertBook for that id, which
			// queryBooks sorts on newest first; data holds BookInfo.filename.
			colum = "id int unique,pid int,grade int,name varchar(128),cover varchar(128),data varchar(128),time int"; //time---上次操作时间
			mSqLite.createTable(TABLE_BOOK, colum);
			
			// A message is keyed by id and uid together, so two users may hold the same id.
			colum = "id int,time int,type int,content varchar(128),uid varchar,primary key(id,uid)";
			mSqLite.createTable(TABLE_MESSAGE, colum);
			
			// No key here; insertWork looks a row up by filename, sect_adr and uid to decide
			// whether to insert or only refresh time.
			colum = "filename varchar(128),sect_adr int,time int,uid varchar,name varchar,dialog int";	// 作品
			mSqLite.createTable(TABLE_WORK, colum);
			
			colum = "id int unique,invite_uid varchar(32),invitee_uid varchar(32),avatar varchar(64),state int,time int,content varchar(128),dialog varchar(16000),speech varchar(1000)";
			mSqLite.createTable(TABLE_INVITE, colum);
		}
		else {
			mSqLite.open(mFilename);
			// SQLite keeps the CREATE text as written, so a grade table whose text lacks
			// GRADE_COLUM, such as one made with id int unique, is dropped and made again empty,
			// and both lists must be written again.
			mCursor = mSqLite.query("SELECT sql FROM sqlite_master WHERE name='grade'");
			if (mCursor != null && mCursor.moveToFirst() && !mCursor.getString(0).contains(GRADE_COLUM)) {
				mSqLite.dropTable(TABLE_GRADE);
				mSqLite.createTable(TABLE_GRADE, GRADE_COLUM);
			}
			if (mCursor != null) {
				mCursor.close();
			}
			mSqLite.close();
		}
	}
	
	/**
	 * Only forgets the shared object; the file is already closed after every call, and the next
	 * getInstance builds a new object and runs assertDatebase again.
	 */
	public void close()
	{
		if (mInstance != null) {
			mInstance = null;
		}
	}
	
	/**
	 * Clears the grades (type 1), then writes every entry with type 1 inside one transaction.
	 */
	public void insertGrades(ArrayList<PublishInfo> list)
	{
		mSqLite.open(mFilename);
		// The delete runs before BEGIN, so it is committed on its own, ahead of the inserts.
		mSqLite.delete(TABLE_GRADE, " type='1'");
		int len = list.size();
		mSqLite.transactBegin();
		for (int i = 0; i < len; i++) {
			// The id is quoted like text, and the int column's affinity stores '5' as the integer
			// 5.
			String colum = "'"+list.get(i).id+"','"+escape(list.get(i).name)+"','1'";
			mSqLite.insert(TABLE_GRADE, colum);
		}
		mSqLite.transactCommit();
		mSqLite.close();
	}
	
	/**
	 * Returns null only when the query gave no cursor, which happens when the handle is null; no
	 * rows give an empty list. There is no ORDER BY, so order is as SQLite returns it.
	 */
	public ArrayList<PublishInfo> queryGrades()
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT id,name FROM grade WHERE type='1'");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				int id = mCursor.getInt(0);
				String name = mCursor.getString(1);
				PublishInfo publishInfo = new PublishInfo(id, name);
				publishInfos.add(publishInfo);
			}
			mCursor.close();
			mSqLite.close();
			return publishInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryGradeInfo] error");
		}
		return null;
	}
	
	/**
	 * Same steps as insertGrades, but for the publishers: type 2.
	 */
	public void insertPublishs(ArrayList<PublishInfo> list)
	{
		mSqLite.open(mFilename);
		mSqLite.delete(TABLE_GRADE, " type='2'");
		int len = list.size();
		mSqLite.transactBegin();
		for (int i = 0; i < len; i++) {
			String colum = "'"+list.get(i).id+"','"+escape(list.get(i).name)+"','2'";
			mSqLite.insert(TABLE_GRADE, colum);
		}
		mSqLite.transactCommit();
		mSqLite.close();
	}
	
	/**
	 * Same steps as queryGrades, for type 2.
	 */
	public ArrayList<PublishInfo> queryPublishs()
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT id,name FROM grade WHERE type='2'");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				int id = mCursor.getInt(0);
				String name = mCursor.getString(1);
				PublishInfo publishInfo = new PublishInfo(id, name);
				publishInfos.add(publishInfo);
			}
			mCursor.close();
			mSqLite.close();
			return publishInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryPublishInfo] error");
		}
		return null;
	}
	
	/**
	 * Upsert keyed by id: an existing row gets every field and a new time, otherwise a row is
	 * added. Returns false only when the lookup gave no cursor.
	 */
	public boolean insertBook(BookInfo bi)
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT * FROM book where id='"+bi.id+"'");
		if (mCursor == null) {
			mSqLite.close();
			myLog('e', "[insertBook] error");
			return false;
		}
		long time = System.currentTimeMillis();
		if (mCursor.getCount() > 0) {
			String set = "SET pid='"+bi.pid+"',grade='"+bi.grade+"',name='"+escape(bi.name)+"',cover='"+escape(bi.cover)+"',data='"+escape(bi.filename)+"',time='"+time+"' WHERE id='"+bi.id+"'"; 
			mSqLite.update(TABLE_BOOK, set);
		}
		else {
			String colum = "'"+bi.id+"','"+bi.pid+"','"+bi.grade+"','"+escape(bi.name)+"','"+escape(bi.cover)+"','"+escape(bi.filename)+"','"+time+"'"; 
			mSqLite.insert(TABLE_BOOK, colum);
		}
		mCursor.close();
		mSqLite.close();
		return true;
	}
	
	/**
	 * Returns true whether or not a row had that id.
	 */
	public boolean deleteBook(BookInfo bi)
	{
		mSqLite.open(mFilename);
		mSqLite.delete(TABLE_BOOK, " id="+bi.id);
		mSqLite.close();
		return true;
	}
	
	/**
	 * An id of 0 or below means no filter on that column: (3, 0) gives WHERE grade='3', (0, 5)
	 * gives WHERE pid='5', (3, 5) joins both with and, and (0, 0) lists every book.
	 */
	public ArrayList<BookInfo> queryBooks(int gradeid, int publishid)
	{
		mSqLite.open(mFilename);
		String cmd = "";
		if (gradeid > 0) {
			cmd = " WHERE grade='"+gradeid+"'";
			if (publishid > 0) {
				cmd += " and pid='"+publishid+"'";
			}
		}
		else if (publishid > 0) {
			cmd = " WHERE pid='"+publishid+"'";
		}
		mCursor = mSqLite.query("SELECT * FROM book"+cmd +" ORDER BY time DESC");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				BookInfo bi = new BookInfo();
				// Positions follow the CREATE order; the seventh column, time, only drives the
				// sort.
				bi.id = mCursor.getInt(0);
				bi.pid = mCursor.getInt(1);
				bi.grade = mCursor.getInt(2);
				bi.name = mCursor.getString(3);
				bi.cover = mCursor.getString(4);
				bi.filename = mCursor.getString(5);
				bi.state = 2;
				bookInfos.add(bi);
			}
			mCursor.close();
			mSqLite.close();
			return bookInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryBooks] error");
			return null;
		}
	}
	
	public BookInfo queryBook(String filename)
	{
		mSqLite.open(mFilename);
		// Several rows may share a file name; the one with the newest time is taken, and null
		// comes back when none match or the query failed.
		mCursor = mSqLite.query("SELECT * FROM book WHERE data='"+escape(filename)+"' ORDER BY time DESC");
		if (mCursor == null) {
			mSqLite.close();
			myLog('e', "[queryBooks] error");
			return null;
		}
		int len = mCursor.getCount();
		BookInfo bi = new BookInfo();
		if (len > 0) {
			mCursor.moveToPosition(0);
			bi.id = mCursor.getInt(0);
			bi.pid = mCursor.getInt(1);
			bi.grade = mCursor.getInt(2);
			bi.name = mCursor.getString(3);
			bi.cover = mCursor.getString(4);
			bi.filename = mCursor.getString(5);
			bi.state = 2;
			mSqLite.close();
		}
		else {
			mSqLite.close();
			bi = null;
		}
		mCursor.close();
		return bi;
	}
	
	public boolean insertMessage(ArrayList<MessageInfo> msgs)
	{
		mSqLite.open(mFilename);
		// Clears the messages of every uid, so the list passed in replaces the whole table; a
		// repeated id and uid pair in it breaks the primary key and makes execSQL throw.
		mSqLite.delete(TABLE_MESSAGE);
		int len = msgs.size();
		mSqLite.transactBegin();
		for (int i = 0; i < len; i++) {
			String colum = "'"+msgs.get(i).id+"','"+msgs.get(i).time+"','"+msgs.get(i).type+"','"+escape(msgs.get(i).msg)+"','"+escape(msgs.get(i).uid)+"'";
			mSqLite.insert(TABLE_MESSAGE, colum);
		}
		mSqLite.transactCommit();
		mSqLite.close();
		return true;
	}
	
	public boolean deleteMessage(MessageInfo mi)
	{
		mSqLite.open(mFilename);
		// Needs both id and uid, matching the table's key.
		mSqLite.delete(TABLE_MESSAGE, " id='"+mi.id+"' AND  uid='"+escape(mi.uid)+"'");
		mSqLite.close();
		return true;
	}
	
	public ArrayList<MessageInfo> queryMessages(String uid)
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT * FROM message WHERE uid='"+escape(uid)+"' ORDER BY time DESC");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<MessageInfo> msgInfos = new ArrayList<MessageInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				MessageInfo mi = new MessageInfo();
				mi.id = mCursor.getInt(0);
				mi.time = mCursor.getLong(1);
				mi.type = mCursor.getInt(2);
				mi.msg = mCursor.getString(3);
				mi.uid = mCursor.getString(4);
				msgInfos.add(mi);
			}
			mCursor.close();
			mSqLite.close();
			return msgInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryMessages] error");
			return null;
		}
	}
	
	/**
	 * A row is found by filename, section start address and uid. If it exists only its time is
	 * refreshed, so name and dialog keep their first values; otherwise a full row is added.
	 * Returns false only when the lookup gave no cursor.
	 */
	public boolean insertWork(WorkInfo wi)
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT * FROM work where filename='"+escape(wi.filename)+"' and sect_adr='"+wi.sectAdr+"' and uid='"+escape(wi.uid)+"'");
		if (mCursor == null) {
			mSqLite.close();
			myLog('e', "[insertWork] error");
			return false;
		}
		long nowtime = System.currentTimeMillis();
		if (mCursor.getCount() > 0) {
			String set = "SET time='"+nowtime+"' WHERE filename='"+escape(wi.filename)+"' AND sect_adr='"+wi.sectAdr+"'"; 
			// uid goes in as a bound argument; String.valueOf turns null into "null", the same
			// text escape writes on insert, so such rows still match.
			mSqLite.update(TABLE_WORK, set + " AND uid=?", new Object[] { String.valueOf(wi.uid) });
			mSqLite.close();
		}
		else {
			String colum = "'"+escape(wi.filename)+"','"+wi.sectAdr+"','"+nowtime+"','"+escape(wi.uid)+"','"+escape(wi.name)+"','"+wi.dialog+"'";
			mSqLite.insert(TABLE_WORK, colum);
			mSqLite.close();
		}
		mCursor.close();
		return true;
	}
	
	public ArrayList<WorkInfo> queryWorks(String uid)
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT * FROM work WHERE uid='"+escape(uid)+"' ORDER BY time DESC");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<WorkInfo> workInfos = new ArrayList<WorkInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				WorkInfo wi = new WorkInfo();
				// Positions follow the work table's columns: filename, sect_adr, time, uid, name,
				// dialog.
				wi.filename = mCursor.getString(0);
				wi.sectAdr = mCursor.getInt(1);
				wi.time = mCursor.getLong(2);
				wi.uid = mCursor.getString(3);
				wi.name = mCursor.getString(4);
				wi.dialog = mCursor.getInt(5);
				workInfos.add(wi);
			}
			mCursor.close();
			mSqLite.close();
			return workInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryWorks] error");
			return null;
		}
	}
	
	public boolean deleteWork(WorkInfo wi)
	{
		mSqLite.open(mFilename);
		// Matches on the same three columns insertWork uses to find a row.
		mSqLite.delete(TABLE_WORK, " filename='"+escape(wi.filename)+"' and sect_adr='"+wi.sectAdr+"' and uid='"+escape(wi.uid)+"'");
		mSqLite.close();
		return true;
	}

	/**
	 * Appends rows without clearing the table. Because id is unique, inserting an invite id that
	 * is already stored makes execSQL throw; the rows before it are committed all the same.
	 */
	public boolean insertInvite(ArrayList<InviteInfo> invites)
	{
		mSqLite.open(mFilename);
		int len = invites.size();
		mSqLite.transactBegin();
		try {
			for (int i = 0; i < len; i++) {
				String colum = "'"+invites.get(i).id+"','"+escape(invites.get(i).invite_uid)+"','"+escape(invites.get(i).invitee_uid)+"','"+escape(invites.get(i).avatar)+"','"+invites.get(i).state+"','"+invites.get(i).time+"','"+escape(invites.get(i).content)+"','"+escape(invites.get(i).dialog)+"','"+escape(invites.get(i).speech)+"'";
				mSqLite.insert(TABLE_INVITE, colum);
			}
		} finally {
			mSqLite.transactCommit();
			mSqLite.close();
		}
		return true;
	}
	
	/**
	 * Returns the invites of every uid, newest time first; unlike the message and work queries it
	 * takes no uid filter.
	 */
	public ArrayList<InviteInfo> queryInvites()
	{
		mSqLite.open(mFilename);
		mCursor = mSqLite.query("SELECT * FROM "+TABLE_INVITE+ " ORDER BY time DESC");
		if (mCursor != null) {
			int len = mCursor.getCount();
			ArrayList<InviteInfo> inviteInfos = new ArrayList<InviteInfo>();
			for (int i = 0; i < len; i++) {
				mCursor.moveToPosition(i);
				InviteInfo ii = new InviteInfo();
				ii.id = mCursor.getInt(0);
				ii.invite_uid = mCursor.getString(1);
				ii.invitee_uid = mCursor.getString(2);
				ii.avatar = mCursor.getString(3);
				ii.state = mCursor.getInt(4);
				ii.time = mCursor.getInt(5);
				ii.content = mCursor.getString(6);
				ii.dialog = mCursor.getString(7);
				ii.speech = mCursor.getString(8);
				inviteInfos.add(ii);
			}
			mCursor.close();
			mSqLite.close();
			return inviteInfos;
		}
		else {
			mSqLite.close();
			myLog('e', "[queryWorks] error");
			return null;
		}
	}
	
}
