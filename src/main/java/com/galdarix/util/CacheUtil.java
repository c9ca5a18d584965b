/*
 * Keeps process-wide in-memory caches in public static maps, most of them keyed by string. Lists
 * of devices, control users and tactics sit in COMM_LIST_CACHE_MAP under the DEV_LIST, CTRL_USER
 * and TACTICS_INFO keys. The typed getters fetch a list through getCache, cast it, and can scan it
 * for an id. The class only reads COMM_LIST_CACHE_MAP and has no method that stores into it. That
 * map stays null until the singleton is first built.
 */
package com.galdarix.util;

import android.graphics.Bitmap;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.HistoryInfo;
import com.galdarix.comm.bean.TacticsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheUtil {

	private static CacheUtil instance = null;

	/**
	 * Creates the single instance lazily on the first call, and that is also what allocates
	 * COMM_LIST_CACHE_MAP.
	 */
	public static CacheUtil getInstance() {
		if (instance == null) {
			instance = new CacheUtil();
		}
		return instance;
	}

	/** 所有缓存数据 */
	public static Map<String, List<?>> COMM_LIST_CACHE_MAP = null;

	/** 通讯录联系人头像 */
	public static Map<Integer, Bitmap> SYNCHRONIZATION_CONTACT_PHOTO = new HashMap<Integer, Bitmap>();

	/** 本地存储历史数据缓存key-曲线类型 value-表数据 */
	public static Map<String, Map<String, String>> HISTORY_DATA_DAY = new HashMap<String, Map<String, String>>();
	/** 历史柱状图-日 */
	public static Map<String, List<Map<String, HistoryInfo>>> HISTORY_CACHE_DAY = new HashMap<String, List<Map<String, HistoryInfo>>>();
	public static Map<String, List<Map<String, HistoryInfo>>> HISTORY_CACHE_MONTH = new HashMap<String, List<Map<String, HistoryInfo>>>();
	public static Map<String, List<Map<String, HistoryInfo>>> HISTORY_CACHE_YEAR = new HashMap<String, List<Map<String, HistoryInfo>>>();

	protected static final String TAG = "CacheUtil";

	/**
	 * Keys for COMM_LIST_CACHE_MAP, each naming the list stored under it.
	 */
	public static final String DEV_LIST = "devlist";
	public static final String DEV_GROUP = "devgroup";
	public static final String CTRL_USER = "ctrluser";
	public static final String TACTICS_INFO = "tacticsinfo";

	/**
	 * The maps are public and non-final, so any that has been set to null is replaced here with an
	 * empty HashMap.
	 */
	private CacheUtil() {
		if (COMM_LIST_CACHE_MAP == null) {
			COMM_LIST_CACHE_MAP = new HashMap<String, List<?>>();
		}

		if (SYNCHRONIZATION_CONTACT_PHOTO == null) {
			SYNCHRONIZATION_CONTACT_PHOTO = new HashMap<Integer, Bitmap>();
		}

		if (HISTORY_CACHE_DAY == null) {
			HISTORY_CACHE_DAY = new HashMap<String, List<Map<String, HistoryInfo>>>();
		}

		if (HISTORY_CACHE_MONTH == null) {
			HISTORY_CACHE_MONTH = new HashMap<String, List<Map<String, HistoryInfo>>>();
		}

		if (HISTORY_CACHE_YEAR == null) {
			HISTORY_CACHE_YEAR = new HashMap<String, List<Map<String, HistoryInfo>>>();
		}

		if (HISTORY_DATA_DAY == null) {
			HISTORY_DATA_DAY = new HashMap<String, Map<String, String>>();
		}

	}

	/**
	 * 获取缓存数据
	 */
	public List<?> getCache(String flag) {
		// Returns null both when no list is stored under flag and when flag is absent.
		List<?> list;
		if (COMM_LIST_CACHE_MAP != null) {
			list = COMM_LIST_CACHE_MAP.get(flag);
		} else {
			// Used when the map is still null, since building the singleton allocates it before
			// the lookup below.
			CacheUtil.getInstance();
			list = COMM_LIST_CACHE_MAP.get(flag);
		}

		return list;
	}

	public synchronized List<DevItem> getDevices() {
		List<DevItem> list = null;
		List<?> result = getCache(DEV_LIST);
		if (result != null) {
			// The cast is unchecked, so a list holding other element types only fails with
			// ClassCastException once the caller reads an element.
			list = (List<DevItem>) result;
		}

		return list;
	}

	/**
	 * Scans linearly and returns the first match, so with ids [3, 7, 7] a search for 7 yields the
	 * element at index 1. It returns null if nothing is cached or nothing matches.
	 */
	public synchronized DevItem getDevItem(long id) {
		List<DevItem> list = getDevices();
		if (list != null) {
			for (DevItem item : list) {
				if (item.getId() == id) {
					return item;
				}
			}
		}

		return null;
	}

	public synchronized List<CtrlUser> getCtrlUser() {
		List<CtrlUser> list = null;
		List<?> result = getCache(CTRL_USER);
		if (result != null) {
			list = (List<CtrlUser>) result;
		}

		return list;
	}

	/**
	 * Same first-match scan as getDevItem, run over the CTRL_USER list.
	 */
	public synchronized CtrlUser getCtrlUser(long id) {
		List<CtrlUser> list = getCtrlUser();
		if (list != null) {
			for (CtrlUser item : list) {
				if (item.getId() == id) {
					return item;
				}
			}
		}

		return null;
	}

	public synchronized List<TacticsInfo> getTactics() {
		List<TacticsInfo> list = null;
		List<?> result = getCache(TACTICS_INFO);
		if (result != null) {
			list = (List<TacticsInfo>) result;
		}

		return list;
	}

	/**
	 * Same first-match scan as getDevItem, run over the TACTICS_INFO list.
	 */
	public synchronized TacticsInfo getTactics(long id) {
		List<TacticsInfo> list = getTactics();
		if (list != null) {
			for (TacticsInfo item : list) {
				if (item.getId() == id) {
					return item;
				}
			}
		}

		return null;
	}
}
