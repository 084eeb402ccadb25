/*
 * Wraps one SQLiteDatabase handle with helpers that paste table names and SQL fragments into
 * statements and run them. open or openOrCreate sets the handle, the other helpers use it, and
 * close releases it. While the handle is null each helper only logs, and query returns null.
 * Callers do their own quoting of values.
 */
package cn.dorvemex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class OprateSQLite {
	protected SQLiteDatabase mDb = null;
	
	private void myLog(char type, String message) {
		switch (type) {
		case 'e':
			Log.e("OprateSQLite", message);
			break;
		case 'w':
			Log.w("OprateSQLite", message);
			break;
		case 'i':
			Log.i("OprateSQLite", message);
			break;
		}
	}
	
	/**
	 * Failure is only logged; mDb keeps whatever it held before.
	 */
	protected void open(String filename)
	{
		try {
			mDb = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			myLog('e', "[open] "+filename+" fail");
		}
	}
	
	protected void openOrCreate(String filename)
	{
		try {
			mDb = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			myLog('e', "[openOrCreate] "+filename+" fail");
		}
	}
	
	protected void close()
	{
		if (mDb != null) {
			mDb.close();
		}
	}
	
	protected void createTable(String table,String colum){
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("CREATE TABLE "+table+"("+colum+")");
		}
	}
	
	protected void dropTable(String table){
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("DROP TABLE "+table);
		}
	}
	
	/**
	 * rawQuery gets no bind arguments, so every value must already be written into sql.
	 */
	protected Cursor query(String sql)
	{
		Cursor cursor = null;
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			cursor = mDb.rawQuery(sql, null);
		}
		return cursor;
	}
	
	protected void insert(String table, String value)
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("INSERT INTO "+table+" VALUES("+value+")");
		}
	}
	
	protected void update(String table, String set)
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("UPDATE "+table+" "+set);
		}
	}
	
	// The values of the ? in set are given apart, as args.
	protected void update(String table, String set, Object[] args)
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("UPDATE "+table+" "+set, args);
		}
	}
	
	/**
	 * condition is pasted after WHERE unchanged, so it must be a complete SQL condition;
	 * MyDatabase passes it with a leading space.
	 */
	protected void delete(String table,String condition)
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("DELETE FROM "+table+" WHERE "+condition);
		}
	}
	
	/**
	 * Without a condition every row of the table is removed.
	 */
	protected void delete(String table)
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("DELETE FROM "+table);
		}
	}
	
	/**
	 * The transaction stays open until transactCommit, and statements run in between are committed
	 * together.
	 */
	protected void transactBegin()
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("BEGIN;");
		}
	}
	
	protected void transactCommit()
	{
		if (mDb == null) {
			myLog('e', "SQLiteDatabase object is null");
		}
		else {
			mDb.execSQL("COMMIT;");
		}
	}
}
