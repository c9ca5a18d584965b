/*
 * Wraps one SQLite database behind a process-wide instance and a static lock, and keeps a static
 * in-memory list cache for devices, control users, device groups and tactics. Write helpers and
 * row loaders open the database on demand through init() when the shared helper is null. Each
 * loader closes the helper in its finally block, so the next call reopens it. Loaders build typed
 * lists from cursors and can store them in CacheUtil.COMM_LIST_CACHE_MAP. getCommonCache serves a
 * cached list or falls back to the matching loader. The download and default-data methods write
 * rows through parameterised REPLACE statements.
 */
package com.galdarix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.GroupItem;
import com.galdarix.ics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLiteOperator {
	
	private static final String TAG = "SQLiteOperator";

	/**
	 * Static, so every instance shares one helper. close() sets it to null, and the next operation
	 * reopens it through init().
	 */
	private static SQLiteHelper helper = null;
	
	private CacheUtil cacheUtil = null;
	
	private Context context;
	
	private static SQLiteOperator instance;
	/**
	 * Guards the helper and the cache map. Java monitors are reentrant, so getCommonCache can hold
	 * it while calling loaders that lock it again.
	 */
	private static Object lock = new Object();
	
	/**
	 * Each construction replaces the static helper, including any helper an earlier instance had
	 * opened.
	 */
	public SQLiteOperator (Context context) {
		this.context = context;
		String dbName = context.getString(R.string.db_name);
		helper = SQLiteHelper.getInstance (context, dbName);
	}
	
	/**
	 * After the first call the same instance is returned, and it keeps the context from that first
	 * call. Later contexts are ignored.
	 */
	public static SQLiteOperator getInstance (Context context) {
		if (instance == null) {
			instance = new SQLiteOperator (context);
		}
		return instance;
	}
	
	/**
	 * Reads the context from the static instance, so it only works once getInstance has created
	 * one. Otherwise the exception is printed, helper stays null, and the caller's own catch
	 * handles the failed database access.
	 */
	private static void init () {
		try {
			if (helper == null) {
				String dbName = instance.context.getString(R.string.db_name);
				helper = SQLiteHelper.getInstance (instance.context, dbName);
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	/**
	 * Setting helper to null after closing makes the next operation reopen the database instead of
	 * using a closed helper.
	 */
	public void close () {
		synchronized (lock) {
			try {
				if (helper != null) {
					helper.close ();
				}
				helper = null;
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
	}
	
	/**
	 * Each exeSql swallows its own errors, so a failed delete does not stop the later ones. The
	 * helper is closed afterwards in every case.
	 */
	public void cleanTableData () {
		try {
			String sql = "delete from devlist";
			exeSql (sql);
			sql = "delete from devgroup";
			exeSql (sql);
			sql = "delete from ctrluser";
			exeSql (sql);
			sql = "delete from userinfo";
			exeSql (sql);
		} catch (Exception e) {
			close ();
			e.printStackTrace ();
		} finally {
			close ();
		}
	}
	
	/**
	 * Statements are passed as text with nothing bound. Errors are printed and not rethrown, so
	 * callers cannot tell that a statement failed.
	 */
	public void exeSql (String sql) {
		synchronized (lock) {
			try {
				if (helper == null) {
					init ();
				}
				SQLiteDatabase db = helper.getWritableDatabase ();
				db.execSQL (sql);
				Log.i (TAG, "sql:" + sql);
			} catch (Exception e) {
				e.printStackTrace ();
			} 
		}
	}
	
	/**
	 * Values in bindArgs are bound as parameters rather than pasted into the SQL text, so quotes
	 * inside them need no escaping.
	 */
	private void exeSql (String sql, Object[] bindArgs) {
		synchronized (lock) {
			try {
				if (helper == null) {
					init ();
				}
				SQLiteDatabase db = helper.getWritableDatabase ();
				db.execSQL (sql, bindArgs);
				Log.i (TAG, "sql:" + sql);
			} catch (Exception e) {
				e.printStackTrace ();
			} 
		}
	}
	
	/**
	 * Returns the row id that SQLiteDatabase.insert reports, or 0 when an exception is caught.
	 */
	public Long insert (String tableName, ContentValues cv) {
		synchronized (lock) {
			Long reLong = 0l;
			try {
				if (helper == null) {
					init ();
				}
				SQLiteDatabase db = helper.getWritableDatabase ();
				reLong = db.insert (tableName, null, cv);
			} catch (Exception e) {
				e.printStackTrace ();
			}
			return reLong;
		}
	}
	
	/**
	 * Returns the number of deleted rows, or 0 when an exception is caught.
	 */
	public int delete (String tableName, String whereSql, String[] whereArgs) {
		synchronized (lock) {
			int reInt = 0;
			try {
				if (helper == null) {
					init ();
				}
				SQLiteDatabase db = helper.getWritableDatabase ();
				reInt = db.delete (tableName, whereSql, whereArgs);
			} catch (Exception e) {
				e.printStackTrace ();
			}
			return reInt;
		}
	}
	
	/**
	 * Returns the number of updated rows, or 0 when an exception is caught.
	 */
	public int update (String tableName, ContentValues cv, String whereSql, String[] whereArgs) {
		synchronized (lock) {
			int reInt = 0;
			try {
				if (helper == null) {
					init ();
				}
				SQLiteDatabase db = helper.getWritableDatabase ();
				reInt = db.update (tableName, cv, whereSql, whereArgs);
			} catch (Exception e) {
				e.printStackTrace ();
			}
			return reInt;
		}
	}
	
	//sql语句进行查询，返回cursor结果集，出错时返回null
	public Cursor queryBySql (String sql, String[] selectionArgs) {
		// Takes no lock of its own; every caller in this class already holds the lock. The caller
		// must close the returned cursor.
		Cursor cursor = null;
		try {
			if (helper == null) {
				init ();
			}
			SQLiteDatabase db = helper.getReadableDatabase ();
			cursor = db.rawQuery (sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace ();
		}
		return cursor;
	}
	
	/**
	 * 功能：设置缓存
	 */
	public void setCommonCache (String cacheName, List<?> myList) {
		// If an older list exists under the same name, it is cleared before being replaced. Any
		// other reference to that old list sees it emptied.
		synchronized (lock) {
			try {
				if (CacheUtil.COMM_LIST_CACHE_MAP == null) {
					CacheUtil.COMM_LIST_CACHE_MAP = new HashMap<String, List<?>> ();
					CacheUtil.COMM_LIST_CACHE_MAP.put (cacheName, myList);
				} else {
					if (CacheUtil.COMM_LIST_CACHE_MAP.get (cacheName) == null) {
						Log.i (TAG, cacheName + " not cache so create new cache");
						CacheUtil.COMM_LIST_CACHE_MAP.put (cacheName, myList);
					} else {
						Log.i (TAG, cacheName + " cache already so delete old cache and create new cache");
						CacheUtil.COMM_LIST_CACHE_MAP.get (cacheName).clear ();
						CacheUtil.COMM_LIST_CACHE_MAP.put (cacheName, myList);
					}
				}
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
	}
	
	/**
	 * 功能:获取缓存
	 */
	public List<?> getCommonCache (String cacheName) {
		synchronized (lock) {
			List<?> myList = null;
			try {
				if (CacheUtil.COMM_LIST_CACHE_MAP != null) {
					// The four known names behave the same way: a cache hit returns the stored
					// list, and a miss loads the list and caches it. Any other name, or null,
					// returns null.
					if (cacheName != null && cacheName.equals (CacheUtil.DEV_LIST)) {
						if (CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.DEV_LIST) == null) {
							Log.i (TAG, cacheName + " cache not exist so enter for db");
							myList = getDevItems (null, true);
						} else {
							myList = CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.DEV_LIST);
						}
					} else if (cacheName != null && cacheName.equals (CacheUtil.CTRL_USER)) {
						if (CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.CTRL_USER) == null) {
							Log.i (TAG, cacheName + " cache not exist so enter for db");
							myList = getCtrlUser (null, true);
						} else {
							Log.i (TAG, cacheName + " cache exist so enter for cache");
							myList = CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.CTRL_USER);
						}
					} else if (cacheName != null && cacheName.equals (CacheUtil.DEV_GROUP)) {
						if (CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.DEV_GROUP) == null) {
							Log.i (TAG, cacheName + " cache not exist so enter for db");
							myList = getDevGroupItems (null, true);
						} else {
							Log.i (TAG, cacheName + " cache exist so enter for cache");
							myList = CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.DEV_GROUP);
						}
					} else if (cacheName != null && cacheName.equals (CacheUtil.TACTICS_INFO)) {
						if (CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.TACTICS_INFO) == null) {
							Log.i (TAG, cacheName + " cache not exist so enter for new list");
							// The empty list is stored so that later calls get this same list
							// object and can add to it.
							myList = new ArrayList<Object> ();
							setCommonCache (CacheUtil.TACTICS_INFO, myList);
						} else {
							Log.i (TAG, cacheName + " cache exist so enter for cache");
							myList = CacheUtil.COMM_LIST_CACHE_MAP.get (CacheUtil.TACTICS_INFO);
						}
					}
				} else {
					// The map does not exist yet. The loaders create it through setCommonCache,
					// since they are called with isCache true.
					if (cacheName != null && cacheName.equals (CacheUtil.DEV_LIST)) {
						Log.i (TAG, cacheName + " is null so first enter for db");
						myList = getDevItems (null, true);
					} else if (cacheName != null && cacheName.equals (CacheUtil.CTRL_USER)) {
						Log.i (TAG, cacheName + " is null so first enter for db");
						myList = getCtrlUser (null, true);
					} else if (cacheName != null && cacheName.equals (CacheUtil.DEV_GROUP)) {
						Log.i (TAG, cacheName + " is null so first enter for db");
						myList = getDevGroupItems (null, true);
					} else if (cacheName != null && cacheName.equals (CacheUtil.TACTICS_INFO)) {
						Log.i (TAG, cacheName + " is null so first enter for db new list");
						myList = new ArrayList<Object> ();
						setCommonCache (CacheUtil.TACTICS_INFO, myList);
					}
				}
			} catch (Exception e) {
				e.printStackTrace ();
			}
			return myList;
		}
	}
	
	/**
	 * 功能：获取设备列表集合
	 * @param whereSql 追加的查询条件
	 * @param isCache 是否写入缓存
	 */
	public List<DevItem> getDevItems (String whereSql, boolean isCache) {
		synchronized (lock) {
			Cursor cursor = null;
			List<DevItem> list = new ArrayList<DevItem> ();
			try {
				StringBuffer sql = new StringBuffer ();
				sql.append ("select id, groupid, devsn, devpasswd, devname, devtype, devaddr, initdate, otherinfo,devip from devlist where 1 = 1 ");
				// whereSql is appended after "where 1 = 1 ", so it must start with a connector.
				// For example, "and groupid = 'g1'" gives "... where 1 = 1 and groupid = 'g1'".
				if (whereSql != null && !whereSql.equals ("")) {
					sql.append (whereSql);
				}
				cursor = queryBySql (sql.toString (), null);
				// If queryBySql returned null, this throws, the exception is caught, and an empty
				// list is returned.
				while (cursor.moveToNext ()) {
					DevItem devItem = new DevItem ();
					devItem.setId (cursor.getInt (cursor.getColumnIndex ("ID")));
					devItem.setGroupId (cursor.getString (cursor
							.getColumnIndex ("groupid")));
					devItem.setDevSn (cursor.getString (cursor
							.getColumnIndex ("devsn")));
					devItem.setDevName (cursor.getString (cursor
							.getColumnIndex ("devname")));
					devItem.setDevPasswd (cursor.getString (cursor
							.getColumnIndex ("devpasswd")));
					devItem.setDevType (cursor.getString (cursor
							.getColumnIndex ("devtype")));
					devItem.setDevAddr (cursor.getString (cursor
							.getColumnIndex ("devaddr")));
					devItem.setInitDate (cursor.getString (cursor
							.getColumnIndex ("initdate")));
					devItem.setOtherInfo (cursor.getString (cursor
							.getColumnIndex ("otherinfo")));
					devItem.setDevIp(cursor.getString(cursor
							.getColumnIndex ("devip")));
					list.add (devItem);
				}
			} catch (Exception e) {
				e.printStackTrace ();
			} finally {
				if (cursor != null && !cursor.isClosed ()) {
					cursor.close ();
				}
				// Closing the helper here means every load reopens the database on the next
				// operation.
				close ();
			}
			
			// The list is cached even when the query failed and the list is empty or partial.
			if (isCache) {
				setCommonCache (CacheUtil.DEV_LIST, list);
			}
			
			return list;
		}
	}
	
	/**
	 * 功能：获取控制用户
	 * @param whereSql 追加的查询条件
	 * @param isCache 是否写入缓存
	 */
	public List<CtrlUser> getCtrlUser (String whereSql, boolean isCache) {
		synchronized (lock) {
			Cursor cursor = null;
			List<CtrlUser> temp = new ArrayList<CtrlUser> ();
			try {
				StringBuffer sql = new StringBuffer ();
				// Same pattern as getDevItems: whereSql must begin with a connector such as "and".
				sql.append ("select id,groupid,username,tel,adddate,otherinfo from ctrluser where 1 = 1 ");
				if (whereSql != null && !whereSql.equals ("")) {
					sql.append (whereSql);
				}
				cursor = queryBySql (sql.toString (), null);
				while (cursor.moveToNext ()) {
					CtrlUser ctrlUser = new CtrlUser ();
					ctrlUser.setId (cursor.getInt (cursor.getColumnIndex ("ID")));
					ctrlUser.setGroupId (cursor.getString (cursor
							.getColumnIndex ("groupid")));
					ctrlUser.setUserName (cursor.getString (cursor
							.getColumnIndex ("username")));
					ctrlUser.setTel (cursor.getString (cursor
							.getColumnIndex ("tel")));
					ctrlUser.setAddDate (cursor.getString (cursor
							.getColumnIndex ("adddate")));
					ctrlUser.setOtherInfo (cursor.getString (cursor
							.getColumnIndex ("otherinfo")));
					temp.add (ctrlUser);
				}
			} catch (Exception e) {
				e.printStackTrace ();
			} finally {
				if (cursor != null && !cursor.isClosed ()) {
					cursor.close ();
				}
				close ();
			}
			
			if (isCache) {
				setCommonCache (CacheUtil.CTRL_USER, temp);
			}
			
			return temp;
		}
	}
	
	/**
	 * 功能：获取设备分组
	 * @param whereSql 追加的查询条件
	 * @param isCache 是否写入缓存
	 */
	public List<GroupItem> getDevGroupItems (String whereSql, boolean isCache) {
		synchronized (lock) {
			Cursor cursor = null;
			List<GroupItem> list = new ArrayList<GroupItem>();
			try {
				StringBuffer sql = new StringBuffer ();
				// Same pattern as getDevItems: whereSql must begin with a connector such as "and".
				sql.append ("select id, groupid, groupname, createdate, createuser, otherinfo from devgroup where 1 = 1 ");
				if (whereSql != null && !whereSql.equals ("")) {
					sql.append (whereSql);
				}
				cursor = queryBySql (sql.toString (), null);
				while (cursor.moveToNext()) {
					GroupItem gi = new GroupItem();
					gi.setId(cursor.getInt(cursor.getColumnIndex ("ID")));
					gi.setGroupId(cursor.getString(cursor.getColumnIndex("groupid")));
					gi.setGroupName(cursor.getString(cursor.getColumnIndex("groupname")));
					gi.setCreateDate(cursor.getString(cursor.getColumnIndex("createdate")));
					gi.setCreateUser(cursor.getString(cursor.getColumnIndex("createuser")));
					gi.setOtherInfo(cursor.getString(cursor.getColumnIndex("otherinfo")));
					list.add(gi);
				}
			} catch (Exception e) {
				e.printStackTrace ();
			} finally {
				if (cursor != null && !cursor.isClosed ()) {
					cursor.close ();
				}
				close ();
			}
			
			if (isCache) {
				setCommonCache (CacheUtil.DEV_GROUP, list);
			}
			
			return list;
		}
	}
	
	/**
	 * (行数据内容 用"," 进行拼接)
	 * @param tableName 表名
	 * @param tableColumns 行数据内容, each an SQL literal ('text', a doubled quote standing for one)
	 */
	public void insertDataForDownLoad (String tableName, String[] tableColumns) {
		String sql = null;
		int count = 0;
		try {
			// When the table name matches none of the three, sql stays null and count stays 0.
			// exeSql then fails inside its own catch, and nothing is written.
			if (tableName != null && !tableName.trim().equals("")) {
				if (tableName.trim().equals("ctrluser")) {
					// The id column is given as null so SQLite assigns it. REPLACE removes any
					// existing row that conflicts on a unique constraint before inserting.
					sql = "replace into " + tableName.trim() + " values(null,?,?,?,?,?)";
					count = 5;
				} else if (tableName.trim().equals("devgroup")) {
					sql = "replace into " + tableName.trim() + " values(null,?,?,?,?,?)";
					count = 5;
				} else if (tableName.trim().equals("devlist")) {
					// Takes the first eight values from tableColumns, and the last column is
					// always written as null. Extra entries in tableColumns are ignored, and fewer
					// than count entries throws, which the catch below handles.
					sql = "replace into " + tableName.trim() + " values(null,?,?,?,?,?,?,?,?,null)";
					count = 8;
				}
				Object[] values = new Object[count];
				for (int i = 0; i < count; i++) {
					// Each downloaded literal is turned back into a plain value before binding.
					// For example, 'O''Brien' becomes O'Brien and NULL becomes a real null.
					values[i] = literal (tableColumns[i]);
				}
				exeSql (sql, values);
			}
		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			close ();
		}
	}
	
	/**
	 * The value of a downloaded SQL literal: 'text' without its quotes, null for null.
	 */
	private static String literal (String column) {
		// A null column throws here, which is caught in insertDataForDownLoad.
		String value = column.trim ();
		// The length check keeps a lone "'" from counting as both the opening and the closing
		// quote.
		if (value.length () > 1 && value.startsWith ("'") && value.endsWith ("'")) {
			return value.substring (1, value.length () - 1).replace ("''", "'");
		}
		// Unquoted text such as 12 is returned as it is. Only null in any letter case maps to SQL
		// null.
		return value.equalsIgnoreCase ("null") ? null : value;
	}
	
	/**
	 * 插入默认的家庭分组和创建者信息
	 */
	public void insertDefaultData (String groupId) {
		String sql = null;
		try {
			// Writes a fixed group name and uses SQLite's current local time as the creation date.
			sql = "replace into devgroup values(null,?"
					+ ",'我的家庭',datetime('now','localtime'),?"
					+ ",null)";
			// String.valueOf turns a null groupId into the text "null" rather than binding SQL
			// null.
			exeSql (sql, new Object[] { String.valueOf (groupId), String.valueOf (MainApplication.PHONE) });
			sql = "replace into ctrluser values(null,?," +
					"'创建者',?" + 
					",datetime('now','localtime'),null)";
			exeSql (sql, new Object[] { String.valueOf (groupId), String.valueOf (MainApplication.PHONE) });
		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			close ();
		}
	}
}
