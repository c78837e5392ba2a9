/*
 * Keeps one SQLite table of saved accounts behind a single process-wide instance. Callers set a
 * context, call openDB, then read or write users. The row flagged lastLogin=1 is what getLastLogin
 * and getUserInfo return, and saveUser moves that flag. deleteUser closes the database itself, so
 * openDB must run again before the next query.
 */
package com.gk.topdoc.user.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gk.topdoc.user.app.GKApp;

/**
 * 应用的数据库帮助类
 * 
 */
public class GkDatabaseHelper {
	private static GkDatabaseHelper instance = null;
	private static final String TAG = "GkDatabaseHelper";

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized GkDatabaseHelper getInstance() {
		if (instance == null) {
			instance = new GkDatabaseHelper();
		}
		return instance;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, int version) {
			super(context, DB_NAME, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_USER);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version increase drops the user table, with all saved accounts, and recreates it
			// empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			onCreate(db);
		}
	}

	private static final String DB_NAME = "gk_client_db";
	private static final String TABLE_USER = "gk_client_user";
	/**
	 * SQLite fills id when it is omitted, which saveUser relies on. lastLogin holds 1 for the
	 * remembered account and 0 otherwise.
	 */
	private static final String DB_CREATE_USER = "CREATE TABLE " + TABLE_USER
			+ "(" + "id INTEGER PRIMARY KEY," + "uid INTEGER, "
			+ "username VARCHAR(32), " + "phonenum VARCHAR(32), "
			+ "psword VARCHAR(32)," + "token VARCHAR(128), "
			+ "headpic VARCHAR(128)," + "lastLogin INTEGER" + ")";

	private SQLiteDatabase mSQLiteDatabase;
	private DatabaseHelper dbHelper = null;
	private Context context;
	static int dbversion = 1;// 数据库版本
	public static int dbNewVersion = 4;// 数据库更新版本
	public void setActivityContext(Context context) {
		this.context = context;
	}

	/**
	 * 打开数据库
	 */
	public void openDB(int version) {
		// The helper is created once, so the version passed on later calls is ignored.
		// setActivityContext must have run first.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this.context, version);
		}
		// Runs onCreate or onUpgrade when the file is new or older than the helper's version.
		mSQLiteDatabase = dbHelper.getWritableDatabase();
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		if (null != dbHelper) {
			dbHelper.close();
		}
		if (null != mSQLiteDatabase) {
			mSQLiteDatabase.close();
		}
	}

	/**
	 * 获取上次登录的账号密码
	 * 
	 * @return 用户名,密码
	 */
	public String[] getLastLogin() {
		// 执行查询
		String select = "lastLogin=1";
		// Needs openDB first, since mSQLiteDatabase is used unchecked. Returns null when no row is
		// flagged.
		Cursor cur = mSQLiteDatabase.query(TABLE_USER, null, select, null,
				null, null, null);
		// 判断游标是否为空
		if (cur.moveToFirst()) {
			String[] lastLogin = new String[] { cur.getString(cur.getColumnIndex("username")),
					cur.getString(cur.getColumnIndex("psword")) };
			cur.close();
			return lastLogin;
		}
		cur.close();
		return null;
	}

	/**
	 * 获取当前登录用户的用户id、头像、token
	 * 
	 * @return
	 */
	public String[] getUserInfo() {
		// When the database is not open or no row is flagged, the array keeps three null slots
		// instead of the method returning null.
		String userInfo[]=new String[3];
		if (null != mSQLiteDatabase) {
			// 执行查询
			String select = "lastLogin=1";
			Cursor cur = mSQLiteDatabase.query(TABLE_USER, null, select, null,
					null, null, null);
			// 判断游标是否为空
			if (cur.moveToFirst()) {
				int uid = cur.getInt(cur.getColumnIndex("uid"));// 用户uid
				String token = cur.getString(cur.getColumnIndex("token"));// token
				String headpic = cur.getString(cur.getColumnIndex("headpic"));// headpic
				userInfo[0]=uid+"";
				userInfo[1]=token;
				userInfo[2]=headpic;
				cur.close();
			}else{
				cur.close();
			}			
		}
		return userInfo;
	}

	/**
	 * 删除单个用户，根据用户名 来删除
	 */
	public boolean deleteUser(String name) {
		boolean suc=false;
		if (null != mSQLiteDatabase) {
			// The name is matched against both username and phone number, so one call can remove
			// several rows.
			String select = "username=? or phonenum=?";
			String[] args = new String[] { String.valueOf(name), String.valueOf(name) };
			if (mSQLiteDatabase.delete(TABLE_USER, select, args) > 0) {
				suc=true;
			} else {
				suc=false;
			}
			// The database is closed after every delete, including one that removed nothing.
			if (null != mSQLiteDatabase && mSQLiteDatabase.isOpen()) {
				mSQLiteDatabase.close();
			}			
		}
		return suc;
	}

	/**
	 * 保存用户信息
	 * 
	 * @param username
	 * @param passWord
	 * @param headpic
	 * @param token
	 * @param remember
	 */
	public void saveUser(String username, String passWord, String headpic,
			String token, String phonenum, boolean remember) {
		if (null != mSQLiteDatabase) {
			String sql="";
			// Clearing the flag on every row first leaves only the saved username flagged. With
			// remember false no row is flagged afterwards, so getLastLogin returns null.
			sql = "update " + TABLE_USER + " set lastLogin = 0";			
			mSQLiteDatabase.execSQL(sql);
			String select = "username=?";
			String[] args = new String[] { String.valueOf(username) };
			ContentValues values = new ContentValues();
			// uid comes from the logged-in user bean, so GKApp must hold it before this call.
			values.put("uid", GKApp.getInstance().getUserBean().id);
			values.put("username", username);
			values.put("psword", passWord);
			values.put("phonenum", phonenum);
			values.put("token", token);
			values.put("headpic", headpic);
			values.put("lastLogin", remember ? 1 : 0);
			// 1.判断username的数据是否存在
			Cursor cur = mSQLiteDatabase.query(TABLE_USER, null, select, args,
					null, null, null);
			// An existing username is updated in place, otherwise a new row is inserted, so this
			// path never adds a second row for the same username.
			if (cur.moveToFirst()) {
				// 2.如果存在就修改，不在就添加
				// 参数1是要更新的表名，参数2是ContentValues对象，参数3是where条件。
				mSQLiteDatabase.update(TABLE_USER, values, select, args);
			} else {
				mSQLiteDatabase.insert(TABLE_USER, null, values);
			}
			cur.close();
		}
	}
}
