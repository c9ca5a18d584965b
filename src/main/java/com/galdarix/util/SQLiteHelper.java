/*
 * Creates the app's local SQLite schema through a single SQLiteOpenHelper. On first creation of
 * the database file it builds five tables, then adds unique indexes on several of their columns.
 */
package com.galdarix.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String TAG = "SQLiteHelper";
	/**
	 * Passed to SQLiteOpenHelper; raising it would call onUpgrade, which has an empty body.
	 */
	private static final int version = 1;
	private static SQLiteHelper instance = null;

	/**
	 * Only the first call's name is used; later calls return the same helper whatever name they
	 * pass.
	 */
	public static SQLiteHelper getInstance( Context context,String name) {
		if (instance == null) {
			instance = new SQLiteHelper(context,name);
		}

		return instance;
	}

	private SQLiteHelper(Context context,String name) {

		this(context,name, null, version);
	}

	private SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

	}

	/**
	 * Each table has an autoincrement ID and a datetime column that defaults to the current local
	 * time on insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// 创建用户信息表
		String sql = "create table if not exists userinfo("
				+ "[ID] integer primary key autoincrement, [name] varchar(32),"
				+ "[tel] varchar(32), [usedate] datetime default(datetime('now','localtime')),"
				+ "[logoninfo] varchar(128),[otherinfo] varchar(128))";
		db.execSQL(sql);

		// 创建设备信息表
		sql = "create table if not exists devlist("
				+ "[ID] integer primary key autoincrement, [groupid] varchar(32),"
				+ "[devsn] varchar(32),[devpasswd] varchar(32),[devtype] varchar(16),"
				+ "[devname] varchar(64),[devaddr] varchar(256),[initdate] datetime default(datetime('now','localtime')), "
				+ "[otherinfo] varchar(128), [devip] varchar(32))";
		db.execSQL(sql);

		// 创建控制人表
		sql = "create table if not exists ctrluser("
				+ "[ID] integer primary key autoincrement, [groupid] varchar(32),"
				+ "[username] varchar(32),[tel] varchar(32),[adddate] datetime default(datetime('now','localtime')), "
				+ "[otherinfo] varchar(128))";
		db.execSQL(sql);

		// 创建控制组
		sql = "create table if not exists devgroup("
				+ "[ID] integer primary key autoincrement, [groupid] varchar(32),"
				+ "[groupname] varchar(128),[createdate] datetime default(datetime('now','localtime')),"
				+ "[createuser] varchar(32), [otherinfo] varchar(128))";
		db.execSQL(sql);

		// 创建操作历史表
		sql = "create table if not exists operhistory("
				+ "[ID] integer primary key autoincrement, [devsn] varchar(32),"
				+ "[opertime] datetime default(datetime('now','localtime')), [opersign] varchar(8),"
				+ "[otherinfo] varchar(128))";
		db.execSQL(sql);

		createIndex(db);

	}

	/**
	 * Inserts or updates that repeat a devsn, user name, control-user tel or group createuser are
	 * rejected. Without IF NOT EXISTS, running this twice on one database fails because the
	 * indexes already exist.
	 */
	public void createIndex(SQLiteDatabase db) {
		String sql = "CREATE UNIQUE INDEX [ak_devsn] ON devlist ([devsn] DESC)";
		db.execSQL(sql);

		sql = "CREATE UNIQUE INDEX [ak_username] ON userinfo ([name] DESC)";
		db.execSQL(sql);

		sql = "CREATE UNIQUE INDEX [ak_ctrltel] ON ctrluser ([tel] DESC)";
		db.execSQL(sql);

		sql = "CREATE UNIQUE INDEX [ak_createuser] ON devgroup ([createuser] DESC)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
