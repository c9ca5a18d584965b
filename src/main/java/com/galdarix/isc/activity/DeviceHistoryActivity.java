/*
 * Shows a device's electricity history as a line chart for one day (24 hourly slots), one month
 * (one slot per day) or one year (12 monthly slots), with total, average, peak and valley figures.
 * The type buttons and a horizontal date strip set type and the sendYear/sendMonth/sendDay period.
 * Each selection refills the slot arrays with -1, draws an empty chart, then getCacheData either
 * reuses a list cached in CacheUtil or asks SocketCommunication for the data on a pool thread. A
 * reply reaches updateUI, packagerResolve fills the arrays and posts HISTORY_SUCCESS, and
 * handleMessage runs loadData (which caches the list) before updateGraphView. The static
 * MainApplication.LAST_HISTORY_DAY_DATA carries the last entry of today's day reply into the
 * total, peak and valley figures.
 */
package com.galdarix.isc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.HistoryInfo;
import com.galdarix.ics.R;
import com.galdarix.isc.adapter.HorizontalHistoryAdapter;
import com.galdarix.isc.view.GraphView;
import com.galdarix.isc.view.LineGraphView;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.CommTimerTask;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SocketCommunication;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * handleMessage, updateUI and onClick override BaseActivity hooks; the item-click listener serves
 * only the date strip GridView created in getGridView.
 */
public class DeviceHistoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "DeviceHistoryActivity";
	/**
	 * Scroll container around the date strip; getGridView scrolls it after each rebuild.
	 */
	private HorizontalScrollView horizontalListView = null;
	/**
	 * Scroll container around the chart; its width is set per type as length times a column count.
	 */
	private HorizontalScrollView horizontalGraphView = null;
	private HorizontalHistoryAdapter horizontalHistoryAdapter = null;
	private GridView category = null;
	private LinearLayout categoryLayout = null;
	/**
	 * One of "day", "month" or "year"; it selects which slot arrays, cache map and key shape every
	 * method uses, and starts as "day" in initByFindViewById.
	 */
	private String type = null;
	// 本地当前时间
	private int year = 0;
	/**
	 * 1-based month of today, from Calendar.MONTH + 1.
	 */
	private int month = 0;
	private int day = 0;
	// 发送时间
	private int sendYear = 0;
	/**
	 * Two-digit strings: month 7 becomes "07", so a day key is the year digits followed by "07"
	 * and the two-digit day, then the device serial.
	 */
	private String sendMonth = null;
	private String sendDay = null;
	// 折线图布局
	private LinearLayout chartLinearLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initByFindViewById runs before getDevice; this only works because its first loadData
		// finds every slot unset and so never reads devItem. The timer is started last because its
		// run reads devItem.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_history);
		initByFindViewById();
		getDevice();
		initHistoryTimeTask();
	}

	/**
	 * The task is stored in a static field and is only created while that field is null. The
	 * detail screen clears it (closeCommResource) before it creates this page, so each history
	 * screen schedules its own.
	 */
	public void initHistoryTimeTask() {
		// The task body compares the queried period with today: if they match it re-sends the
		// query, otherwise it empties today's cached list for this device; it also empties the
		// cached entries of the other two types for the current period.
		if (MainApplication.TASK_FOR_HISTORY == null) {
			MainApplication.TASK_FOR_HISTORY = new CommTimerTask() {
				@Override
				public void run() {
					try {
						// Dropping the last day reading here keeps a later chart from adding a
						// partial hour taken from a reply that is now stale.
						MainApplication.LAST_HISTORY_DAY_DATA = null;
						// 查询的是当前时间则重新发送查询命令，否则清空Cache缓存的历史数据
						if (type != null && type.trim().equals("day")) {
							// The currentTime field is reused as scratch space for today's key; it
							// is rebuilt before each comparison below.
							String sendTaskTime = new StringBuilder(String
									.valueOf(sendYear)).append(sendMonth)
									.append(sendDay).toString();
							currentTime = new StringBuilder(String.valueOf(year))
									.append(currentMonth).append(currentDay)
									.toString();
							// 如果查询的是当天，则重新发送日数据的查询命令
							if (sendTaskTime != null && currentTime != null
									&& sendTaskTime.equals(currentTime)) {
								// A query is sent only when NET_TYPE is not 3, the server socket
								// exists, is connected and is not closed, and PHONE is set;
								// otherwise a toast is shown.
								if (MainApplication.NET_TYPE != 3) {
									if (SocketCommunication.SERVER_SOCKET != null
											&& SocketCommunication.SERVER_SOCKET
													.isConnected()
											&& !SocketCommunication.SERVER_SOCKET
													.isClosed() && MainApplication.PHONE != null) {
										// sendHistory is called directly on the task's thread
										// here, while getCacheData hands the same call to
										// CachedThreadPool.
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} else {
										makeShortText(getString(R.string.toast_server_socket_error));
									}
								} else {
									makeLongText(getString(R.string.no_net_title));
								}
							} else {
								// 否则，清空当天的日查询数据
								if (currentTime != null
										&& CacheUtil.HISTORY_CACHE_DAY
												.get(currentTime
														+ devItem.getDevSn()
																.trim()) != null) {
									// The cached list is cleared, not removed; getCacheData treats
									// an empty list like a missing one, so the next visit to that
									// period sends a new query.
									CacheUtil.HISTORY_CACHE_DAY.get(
											currentTime
													+ devItem.getDevSn()
															.trim()).clear();
								}
							}

							// 清空当月的查询数据
							currentTime = new StringBuilder(String
									.valueOf(year)).append(currentMonth)
									.toString();
							// In day mode the current month's and current year's lists are always
							// emptied, so those totals are fetched again on their next visit.
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_MONTH
											.get(currentTime
													+ devItem.getDevSn().trim()) != null) {
								CacheUtil.HISTORY_CACHE_MONTH.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}

							// 清空当年的查询数据
							currentTime = String.valueOf(year);
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_YEAR
											.get(currentTime
													+ devItem.getDevSn().trim()) != null) {
								CacheUtil.HISTORY_CACHE_YEAR.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}
						} else if (type != null && type.trim().equals("month")) {
							// The month branch mirrors the day branch: it re-sends when the
							// queried month is the current one, and empties the current day and
							// year entries in every case.
							String sendTaskTime = new StringBuilder(String
									.valueOf(sendYear)).append(sendMonth)
									.toString();
							currentTime = new StringBuilder(String.valueOf(year))
									.append(currentMonth).toString();
							// 如果查询的是当月，则重新发送月数据的查询命令
							if (sendTaskTime != null && currentTime != null
									&& sendTaskTime.equals(currentTime)) {
								if (MainApplication.NET_TYPE != 3) {
									if (SocketCommunication.SERVER_SOCKET != null
											&& SocketCommunication.SERVER_SOCKET
													.isConnected()
											&& !SocketCommunication.SERVER_SOCKET
													.isClosed() && MainApplication.PHONE != null) {
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} else {
										makeShortText(getString(R.string.toast_server_socket_error));
									}
								} else {
									makeLongText(getString(R.string.no_net_title));
								}
							} else {
								// 否则，清空当月的查询数据
								if (currentTime != null
										&& CacheUtil.HISTORY_CACHE_MONTH
												.get(currentTime
														+ devItem.getDevSn()
																.trim()) != null) {
									CacheUtil.HISTORY_CACHE_MONTH.get(
											currentTime
													+ devItem.getDevSn()
															.trim()).clear();
								}
							}

							// 清空当天的查询数据
							currentTime = new StringBuilder(String
									.valueOf(year)).append(currentMonth)
									.append(currentDay).toString();
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_DAY
											.get(currentTime
													+ devItem.getDevSn()
															.trim()) != null) {
								CacheUtil.HISTORY_CACHE_DAY.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}

							// 清空当年的查询数据
							currentTime = String.valueOf(year);
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_YEAR
											.get(currentTime
													+ devItem.getDevSn().trim()) != null) {
								CacheUtil.HISTORY_CACHE_YEAR.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}
						} else if (type != null && type.trim().equals("year")) {
							// The year branch compares only the year digits; the current day and
							// month entries are emptied in every case.
							String sendTaskTime = String.valueOf(sendYear);
							currentTime = String.valueOf(year);
							// 如果查询的是当年，则重新发送年数据的查询命令
							if (sendTaskTime != null && currentTime != null
									&& sendTaskTime.equals(currentTime)) {
								if (MainApplication.NET_TYPE != 3) {
									if (SocketCommunication.SERVER_SOCKET != null
											&& SocketCommunication.SERVER_SOCKET
													.isConnected()
											&& !SocketCommunication.SERVER_SOCKET
													.isClosed() && MainApplication.PHONE != null) {
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} else {
										makeShortText(getString(R.string.toast_server_socket_error));
									}
								} else {
									makeLongText(getString(R.string.no_net_title));
								}
							} else {
								// 否则，清空当年的查询数据
								if (currentTime != null
										&& CacheUtil.HISTORY_CACHE_YEAR
												.get(currentTime
														+ devItem.getDevSn()
																.trim()) != null) {
									CacheUtil.HISTORY_CACHE_YEAR
											.get(
													currentTime
															+ devItem
																	.getDevSn()
																	.trim())
											.clear();
								}
							}

							// 清空当天的查询数据
							currentTime = new StringBuilder(String
									.valueOf(year)).append(currentMonth)
									.append(currentDay).toString();
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_DAY
											.get(currentTime
													+ devItem.getDevSn()
															.trim()) != null) {
								CacheUtil.HISTORY_CACHE_DAY.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}

							// 清空当月的查询数据
							currentTime = new StringBuilder(String.valueOf(year))
									.append(currentMonth).toString();
							if (currentTime != null
									&& CacheUtil.HISTORY_CACHE_MONTH
											.get(currentTime
													+ devItem.getDevSn().trim()) != null) {
								CacheUtil.HISTORY_CACHE_MONTH.get(
										currentTime + devItem.getDevSn().trim())
										.clear();
							}
						}
					} catch (Exception e) {
						// Any exception, for instance from a null devItem, ends this run after
						// printing the stack trace.
						e.printStackTrace();
					}
				}
			};
			// 每10分钟执行一次
			MainApplication.TASK_FOR_HISTORY.schedule(0, 10 * 60 * 1000L);
		}
	}

	// 取出历史数据包进行解析
	public void packagerResolve(String data) {
		// A reply is a comma-separated list of entries shaped "unit:rest@value", where unit is the
		// hour, day of month or month number.
		String[] strContents = data.trim().split(",");
		if (type != null && type.trim().equals("day")) {
			if (strContents != null && strContents.length > 0) {
				// Only day replies keep their last entry; the check below clears it again unless
				// the queried day is today.
				MainApplication.LAST_HISTORY_DAY_DATA = strContents[strContents.length -1];
			} 
		} else {
			MainApplication.LAST_HISTORY_DAY_DATA = null;
		}
		if (type != null && type.trim().equals("day")) {
			sendTime = new StringBuilder(String.valueOf(sendYear)).append(
					sendMonth).append(sendDay).toString();
			currentTime = new StringBuilder(String.valueOf(year)).append(
					currentMonth).append(currentDay).toString();
			// 将最新一次时刻点的数据存入日数据缓存
			if (sendTime != null && currentTime != null
					&& sendTime.trim().equals(currentTime.trim())) {
				// Today's raw reply is stored under day key plus serial as a one-entry map from
				// serial to reply, so getCacheData can later recover the last entry without a new
				// query.
				Map<String, String> map = new HashMap<String, String>();
				map.put(devItem.getDevSn().trim(), data);
				if (CacheUtil.HISTORY_DATA_DAY.get(sendTime.trim()
						+ devItem.getDevSn().trim()) == null) {
					CacheUtil.HISTORY_DATA_DAY.put(sendTime.trim()
							+ devItem.getDevSn().trim(), map);
				} else {
					CacheUtil.HISTORY_DATA_DAY.get(
							sendTime.trim() + devItem.getDevSn().trim())
							.clear();
					CacheUtil.HISTORY_DATA_DAY.put(sendTime.trim()
							+ devItem.getDevSn().trim(), map);
				}
			} else {
				MainApplication.LAST_HISTORY_DAY_DATA = null;
			}
		}
		
		// Entries without "@" are skipped. Example: "3:00@125" in day mode matches intDay[2] and
		// stores 125 in intDayNum[2], which loadData later shows as 12.5.
		for (int i = 0; i < strContents.length; i++) {
			if (strContents[i].trim().indexOf("@") != -1) {
				String[] strDetails = strContents[i].trim().split("@");
				String[] times = strDetails[0].split(":");
				if (type != null && type.trim().equals("day")) {
					sendTime = new StringBuilder(String.valueOf(sendYear))
							.append(sendMonth).append(sendDay).toString();
					for (int y = 0; y < intDay.length; y++) {
						if (intDay[y] == Integer.parseInt(times[0])) {
							// A day slot accepts a value only while it holds zero or less, so a
							// second entry for an hour that already has a positive value is
							// ignored.
							if (intDayNum[y] <= 0) {
								intDayNum[y] = Float.parseFloat(strDetails[1]);
								boolDay[y] = true;
								break;
							}
						}
					}
				} else if (type != null && type.trim().equals("month")) {
					sendTime = new StringBuilder(String.valueOf(sendYear))
							.append(sendMonth).toString();
					for (int y = 0; y < intMonth.length; y++) {
						if (intMonth[y] == Integer.parseInt(times[0])) {
							// Month and year slots take the last matching entry, since they have
							// no such guard.
							intMonthNum[y] = Float.parseFloat(strDetails[1]);
							boolMonth[y] = true;
							break;
						}
					}
				} else if (type != null && type.trim().equals("year")) {
					sendTime = String.valueOf(sendYear);
					for (int y = 0; y < intYear.length; y++) {
						if (intYear[y] == Integer.parseInt(times[0])) {
							intYearNum[y] = Float.parseFloat(strDetails[1]);
							boolYear[y] = true;
							break;
						}
					}
				}
			}
		}
		// The chart is redrawn only when the reply's period and serial equal
		// MainApplication.HISTORY_TIME and HISTORY_DEVITEM; otherwise the arrays are filled but
		// nothing is posted.
		if (MainApplication.HISTORY_TIME != null && MainApplication.HISTORY_TIME.equals(sendTime.trim())) {
			if (MainApplication.HISTORY_DEVITEM != null
					&& MainApplication.HISTORY_DEVITEM.trim().equals(
							devItem.getDevSn().trim())) {
				sendMessage(HISTORY_SUCCESS);
			}
		}
	}

	public void loadData() {
		// A new list is built on each call, one map per slot under key "CUR_VALUE", so the cached
		// list it replaces is never the list being filled.
		datas = new ArrayList<Map<String, HistoryInfo>>();
		int isFalseCount = 0;
		if (type != null && type.trim().equals("day")) {
			for (int i = 0; i < intDayNum.length; i++) {
				Map<String, HistoryInfo> map = new HashMap<String, HistoryInfo>();
				HistoryInfo historyInfo = new HistoryInfo();
				// Raw values are divided by 10, so an unset slot of -1 becomes -0.1 and 125
				// becomes 12.5; the view flag records whether the slot was received.
				historyInfo.setId(intDayNum[i] / 10);
				historyInfo.setView(boolDay[i]);
				if (!boolDay[i]) {
					isFalseCount++;
				}
				map.put("CUR_VALUE", historyInfo);
				datas.add(map);
			}
			// The list is cached only when at least one slot was received; with all 24 day slots
			// unset, isFalseCount equals 24 and an empty first draw never overwrites a cached
			// list.
			if (isFalseCount != intDayNum.length) {
				sendTime = new StringBuilder(String.valueOf(sendYear)).append(
						sendMonth).append(sendDay).toString();
				if (sendTime != null) {
					if (CacheUtil.HISTORY_CACHE_DAY.get(sendTime.trim()
							+ devItem.getDevSn().trim()) == null) {
						CacheUtil.HISTORY_CACHE_DAY.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					} else {
						CacheUtil.HISTORY_CACHE_DAY.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.clear();
						CacheUtil.HISTORY_CACHE_DAY.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					}
				}
			}
		} else if (type != null && type.trim().equals("month")) {
			for (int i = 0; i < intMonthNum.length; i++) {
				Map<String, HistoryInfo> map = new HashMap<String, HistoryInfo>();
				HistoryInfo historyInfo = new HistoryInfo();
				historyInfo.setId(intMonthNum[i] / 10);
				historyInfo.setView(boolMonth[i]);
				if (!boolMonth[i]) {
					isFalseCount++;
				}
				map.put("CUR_VALUE", historyInfo);
				datas.add(map);
			}
			if (isFalseCount != intMonthNum.length) {
				sendTime = new StringBuilder(String.valueOf(sendYear)).append(
						sendMonth).toString();
				if (sendTime != null) {
					if (CacheUtil.HISTORY_CACHE_MONTH.get(sendTime.trim()
							+ devItem.getDevSn().trim()) == null) {
						CacheUtil.HISTORY_CACHE_MONTH.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					} else {
						CacheUtil.HISTORY_CACHE_MONTH.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.clear();
						CacheUtil.HISTORY_CACHE_MONTH.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					}
				}
			}
		} else if (type != null && type.trim().equals("year")) {
			for (int i = 0; i < intYearNum.length; i++) {
				Map<String, HistoryInfo> map = new HashMap<String, HistoryInfo>();
				HistoryInfo historyInfo = new HistoryInfo();
				historyInfo.setId(intYearNum[i] / 10);
				historyInfo.setView(boolYear[i]);
				if (!boolYear[i]) {
					isFalseCount++;
				}
				map.put("CUR_VALUE", historyInfo);
				datas.add(map);
			}
			if (isFalseCount != intYearNum.length) {
				sendTime = String.valueOf(sendYear);
				if (sendTime != null) {
					if (CacheUtil.HISTORY_CACHE_YEAR.get(sendTime.trim()
							+ devItem.getDevSn().trim()) == null) {
						CacheUtil.HISTORY_CACHE_YEAR.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					} else {
						CacheUtil.HISTORY_CACHE_YEAR.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.clear();
						CacheUtil.HISTORY_CACHE_YEAR.put(sendTime.trim()
								+ devItem.getDevSn().trim(), datas);
					}
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// msg.obj holds one of the two tag strings; HISTORY_SUCCESS rebuilds datas from the arrays
		// first, HISTORY_CACHE draws the datas list that getCacheData took from the cache.
		if (msg.obj.toString().equals(HISTORY_SUCCESS)) {
			Log.i(TAG, "test " + HISTORY_SUCCESS + " read come in");
			// The old chart must be removed here: initGraphView replaces graphView with a new
			// view, so its own removeView only targets the new one.
			chartLinearLayout.removeView(graphView);
			loadData();
			updateGraphView();
		} else if (msg.obj.toString().equals(HISTORY_CACHE)) {
			Log.i(TAG, "test " + HISTORY_CACHE + " read come in");
			chartLinearLayout.removeView(graphView);
			updateGraphView();
		}
	}

	public void updateGraphView() {
		initGraphView(chartLinearLayout);
		// 计算本日所有时间的用电量
		if (sumElectric <= 0) {
			// A total of zero or less is shown as "0.00", which includes the case where nothing
			// was received.
			sumElectricCountTv.setText("0.00");
		} else {
			sumElectricCountTv.setText(new DecimalFormat("#0.00")
					.format(sumElectric));
		}
		// The average is shown only when at least one slot was counted and the total is not
		// negative; otherwise "0.00".
		if (aveCount <= 0) {
			sumAveValueTv.setText("0.00");
		} else {
			if (sumElectric >= 0) {
				// Example: a total of 12.5 over 5 counted slots gives 2.50.
				aveElectric = sumElectric / aveCount;
				sumAveValueTv.setText(new DecimalFormat("#0.00")
						.format(aveElectric));
			} else {
				sumAveValueTv.setText("0.00");
			}
		}

		// 时间段用电一览表中，峰值的数据
		getApexElectric();

		// 时间段用电一览表中，谷值的数据
		getValleyElectric();
	}

	/**
	 * Tag strings compared with equals in handleMessage; validateCache and packagerResolve post
	 * them through sendMessage.
	 */
	private String HISTORY_SUCCESS = "historySuccess";
	private String HISTORY_CACHE = "historyCache";

	// 本地List列表数据源
	private List<Map<String, HistoryInfo>> datas = new ArrayList<Map<String, HistoryInfo>>();
	// 本地日ArrayValue数据源
	private int[] intDay = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24 };
	/**
	 * Raw day values by hour; index i holds hour i + 1, and -1 means not received.
	 */
	private float[] intDayNum = new float[24];
	private boolean[] boolDay = new boolean[24];
	// 本地月ArrayValue数据源
	private int[] intMonth = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };
	/**
	 * Raw month values by day; monthDay resizes these arrays to the length of the selected month.
	 */
	private float[] intMonthNum = new float[31];
	private boolean[] boolMonth = new boolean[31];
	// 本地年ArrayValue数据源
	private int[] intYear = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	/**
	 * Raw year values by month; reset to -1 on each year selection.
	 */
	private float[] intYearNum = new float[12];
	private boolean[] boolYear = new boolean[12];

	// 折线图
	private LineGraphView graphView = null;

	/**
	 * Width of one chart column: the chart layout width divided by 30, e.g. 900 gives 30, and a
	 * day chart's container is then 30 × 23 = 690.
	 */
	private int length = 0;
	// 获取本地当前时间
	private String currentTime = null;
	/**
	 * Today's month and day as two-digit strings; unlike sendMonth and sendDay they never follow
	 * the selection.
	 */
	private String currentMonth = null;
	private String currentDay = null;

	/**
	 * Rebuilds the chart from datas and recomputes sumElectric and aveCount as side effects.
	 * updateGraphView relies on these values, so this method must run first.
	 */
	public void initGraphView(View view) {
		aveCount = 0;
		// A fresh chart view is built on each call, so listeners and graphs never pile up on one
		// instance.
		graphView = new LineGraphView(DeviceHistoryActivity.this);
		graphView.setBrickResource(R.drawable.chart);
		graphView.setDrawBackground(true, 0xdbe8ff);
		double[] arrs = new double[datas.size()];
		sumElectric = 0;
		// 最后一条日数据的分钟数在15到58之间时，计入当前小时的用电量
		if (MainApplication.LAST_HISTORY_DAY_DATA != null) {
			// The last day entry has the form "H:MM@value"; only minutes from 15 to 58 add a
			// partial hour to the total and count.
			String[] strDatas = MainApplication.LAST_HISTORY_DAY_DATA.trim().split("@");
			if (strDatas[0].trim().indexOf(":") != -1) {
				String[] strTime = strDatas[0].trim().split(":");
				if (strTime.length > 1) {
					if (Integer.parseInt(strTime[1]) >= 15
							&& Integer.parseInt(strTime[1]) < 59) {
						HistoryInfo hi = null;
						// 当前小时点的值，要减去上一次小时点的值
						if (Integer.parseInt(strTime[0]) != 0) {
							// Hour H reads datas slot H - 1, which holds the reading for hour H;
							// hour 0 reads slot 0.
							hi = datas.get(Integer.parseInt(strTime[0]) - 1)
									.get("CUR_VALUE");
						} else {
							hi = datas.get(Integer.parseInt(strTime[0])).get(
									"CUR_VALUE");
						}
						// Example: entry "5:30@140" with slot 4 at 12.5 adds 14.0 - 12.5 = 1.5; a
						// difference of zero or less adds nothing but is still counted.
						if (Float.parseFloat(strDatas[1]) / 10 - hi.getId() <= 0) {
							sumElectric += 0;
						} else {
							sumElectric += Float.parseFloat(strDatas[1]) / 10
									- hi.getId();
						}
						aveCount++;
					}
				}
			}
		}

		// Every slot is plotted, unset ones as -0.1, but only received slots add to the total and
		// the count.
		for (int i = 0; i < arrs.length; i++) {
			HistoryInfo hi = datas.get(i).get("CUR_VALUE");
			String v = String.valueOf(hi.getId());
			if (hi.isView()) {
				sumElectric += Float.parseFloat(v);
				aveCount++;
			}
			arrs[i] = Double.parseDouble(v);
		}

		// When the received values sum below zero, no chart view is added at all.
		if (sumElectric >= 0) {
			LineGraphView.OnBrickMoveListener obml = new LineGraphView.OnBrickMoveListener() {

				@Override
				public void onMove(int graphIndex, int graphDataIndex,
						GraphView.GraphData data) {

				}

				@Override
				public void onStop(int graphIndex, int graphDataIndex,
						GraphView.GraphData data) {
				}

			};
			// The listener has empty bodies; dragging points changes no data here.
			graphView.setOnBrickMoveListener(obml);

			GraphView.GraphData[] gvcs = new GraphView.GraphData[arrs.length];
			for (int i = 0; i < arrs.length; i++) {
				HistoryInfo hi = datas.get(i).get("CUR_VALUE");
				// Each point's y value is the slot value divided by 10 again, while its label
				// shows the slot value itself; raw 125 gives y 1.25 and label "12.50".
				gvcs[i] = new GraphView.GraphData(i, arrs[i] / 10,
						new DecimalFormat("#0.00").format(hi.getId()),
						hi.isView());
			}

			graphView.addGraph(new GraphView.Graph(gvcs, 0xFF115DF5,
					getResources().getString(R.string.history_electric_value)));

			// Removing first keeps the same view from being added twice to the layout.
			chartLinearLayout.removeView(graphView);
			chartLinearLayout.addView(graphView);
		}
	}

	// 计算本日所有时间的用电量
	private float sumElectric = 0;
	/**
	 * Last average shown; kept only for display.
	 */
	private float aveElectric = 0;
	/**
	 * Number of counted slots, plus one when a partial hour was added.
	 */
	private int aveCount = 0;

	/**
	 * Finds the largest slot value, adding the partial-hour increment as an extra trailing element
	 * when the last day entry's minutes are 15 to 58.
	 */
	public void getApexElectric() {
		if (datas != null && datas.size() > 0) {
			float[] arrs = null;
			if (MainApplication.LAST_HISTORY_DAY_DATA != null) {
				String[] strDatas = MainApplication.LAST_HISTORY_DAY_DATA.trim().split("@");
				if (strDatas[0].trim().indexOf(":") != -1) {
					String[] strTime = strDatas[0].trim().split(":");
					if (strTime.length > 1) {
						if (Integer.parseInt(strTime[1]) >= 15
								&& Integer.parseInt(strTime[1]) < 59) {
							// The extra element sits at index datas.size(), after all slot values
							// copied below.
							arrs = new float[datas.size() + 1];
							HistoryInfo hi = null;
							// 当前小时点的值，要减去上一次小时点的值
							if (Integer.parseInt(strTime[0]) != 0) {
								hi = datas.get(
										Integer.parseInt(strTime[0]) - 1).get(
										"CUR_VALUE");
							} else {
								hi = datas.get(Integer.parseInt(strTime[0]))
										.get("CUR_VALUE");
							}
							if (Float.parseFloat(strDatas[1]) / 10
									- hi.getId() <= 0) {
								arrs[datas.size()] = 0;
							} else {
								arrs[datas.size()] = Float
										.parseFloat(strDatas[1]) / 10
										- hi.getId();
							}
						} else {
							arrs = new float[datas.size()];
						}
					} else {
						arrs = new float[datas.size()];
					}
				} else {
					arrs = new float[datas.size()];
				}
			} else {
				arrs = new float[datas.size()];
			}
			// Unset slots contribute -0.1, which can only win when every element is zero or less.
			for (int i = 0; i < datas.size(); i++) {
				arrs[i] = datas.get(i).get("CUR_VALUE").getId();
			}
			// Example: values 1.2, 3.4 and -0.1 with a partial hour of 0.8 give a peak of 3.40.
			float bestBigNum = arrs[0];
			for (int i = 1; i < arrs.length; i++) {
				if (bestBigNum < arrs[i]) {
					bestBigNum = arrs[i];
				}
			}
			if (bestBigNum <= 0f) {
				sumApexValueTv.setText("0.00");
				MainApplication.APEX_NUMBER = "0";
			} else {
				sumApexValueTv.setText(new DecimalFormat("#0.00")
						.format(bestBigNum));
				// The displayed peak text is also published in MainApplication.APEX_NUMBER, and
				// "0" when no positive peak exists.
				MainApplication.APEX_NUMBER = sumApexValueTv.getText().toString().trim();
			}
		}
	}

	/**
	 * Finds the smallest non-negative value among the slots and the optional partial-hour element
	 * built as in getApexElectric; the result is only displayed.
	 */
	public void getValleyElectric() {
		if (datas != null && datas.size() > 0) {
			float[] arrs = null;
			if (MainApplication.LAST_HISTORY_DAY_DATA != null) {
				String[] strDatas = MainApplication.LAST_HISTORY_DAY_DATA.trim().split("@");
				if (strDatas[0].trim().indexOf(":") != -1) {
					String[] strTime = strDatas[0].trim().split(":");
					if (strTime.length > 1) {
						if (Integer.parseInt(strTime[1]) >= 15
								&& Integer.parseInt(strTime[1]) < 59) {
							arrs = new float[datas.size() + 1];
							HistoryInfo hi = null;
							// 当前小时点的值，要减去上一次小时点的值
							if (Integer.parseInt(strTime[0]) != 0) {
								hi = datas.get(
										Integer.parseInt(strTime[0]) - 1).get(
										"CUR_VALUE");
							} else {
								hi = datas.get(Integer.parseInt(strTime[0]))
										.get("CUR_VALUE");
							}
							if (Float.parseFloat(strDatas[1]) / 10
									- hi.getId() <= 0) {
								arrs[datas.size()] = 0;
							} else {
								arrs[datas.size()] = Float
										.parseFloat(strDatas[1]) / 10
										- hi.getId();
							}
						} else {
							arrs = new float[datas.size()];
						}
					} else {
						arrs = new float[datas.size()];
					}
				} else {
					arrs = new float[datas.size()];
				}
			} else {
				arrs = new float[datas.size()];
			}
			for (int i = 0; i < datas.size(); i++) {
				arrs[i] = datas.get(i).get("CUR_VALUE").getId();
			}
			// The search starts from the first slot, which may be -0.1 when that slot was not
			// received.
			float bestSmallNum = arrs[0];
			for (int i = 1; i < arrs.length; i++) {
				// A negative starting value is replaced by the first non-negative one; after that
				// only smaller non-negative values win. Example: -0.1, 2.0, 1.5 gives 2.0 then
				// 1.5.
				if (arrs[i] >= 0 && bestSmallNum < 0) {
					bestSmallNum = arrs[i];
				}
				if (arrs[i] >= 0 && arrs[i] < bestSmallNum) {
					bestSmallNum = arrs[i];
				}
			}
			// A valley of zero or less, including all-unset data, is shown as "0.00".
			if (bestSmallNum <= 0f) {
				sumValleyValueTv.setText("0.00");
			} else {
				sumValleyValueTv.setText(new DecimalFormat("#0.00")
						.format(bestSmallNum));
			}
		}
	}

	// 获取控件对象
	private Button deviceHistoryDay = null;
	private Button deviceHistoryMonth = null;
	private Button deviceHistoryYear = null;
	private TextView sumApexValueTv = null;
	private TextView sumValleyValueTv = null;
	private TextView sumElectricCountTv = null;
	private TextView sumAveValueTv = null;
	// 获取设备device_id
	private DevItem devItem = null;
	/**
	 * Taken from the launching intent, 0 when the extra is absent.
	 */
	private int device_id = 0;
	/**
	 * Number of days in the month being shown, from mainApplication.getDays.
	 */
	private int monthDay = 0;
	/**
	 * The label and unit views are switched between day, month and year strings in onClick.
	 */
	private TextView sumElectricTv = null;
	private TextView sumApexValueUnitTv = null;
	private TextView sumValleyValueUnitTv = null;
	private TextView sumAveValueUnitTv = null;

	public void initByFindViewById() {
		// Day and year slots start at -1; the month slots are set by monthDay through
		// getCurrentDate.
		Arrays.fill(intDayNum, -1);
		Arrays.fill(intYearNum, -1);

		// 初始化界面对象 存储区间：日，月，年设备历史数据
		deviceHistoryDay = (Button) this.findViewById(R.id.device_history_day);
		deviceHistoryMonth = (Button) this
				.findViewById(R.id.device_history_month);

		deviceHistoryYear = (Button) this.findViewById(R.id.device_history_year);

		horizontalGraphView = (HorizontalScrollView) findViewById(R.id.scroll);
		chartLinearLayout = (LinearLayout) this
				.findViewById(R.id.chartLinearLayout);
		categoryLayout = (LinearLayout) findViewById(R.id.category_layout);
		horizontalListView = (HorizontalScrollView) findViewById(R.id.tactics_hostory_listview);

		sumElectricCountTv = (TextView) findViewById(R.id.sum_electric_count_tv);
		sumApexValueTv = (TextView) findViewById(R.id.sum_apex_value_tv);
		sumValleyValueTv = (TextView) findViewById(R.id.sum_valley_value_tv);
		sumAveValueTv = (TextView) findViewById(R.id.sum_ave_value_tv);
		sumElectricTv = (TextView) this.findViewById(R.id.sum_electric_tv);
		sumApexValueUnitTv = (TextView) this
				.findViewById(R.id.sum_apex_value_unit_tv);
		sumValleyValueUnitTv = (TextView) this
				.findViewById(R.id.sum_valley_value_unit_tv);
		sumAveValueUnitTv = (TextView) this
				.findViewById(R.id.sum_ave_value_unit_tv);

		// A placeholder chart exists before the first draw, so removeView calls always have a view
		// to name.
		graphView = new LineGraphView(DeviceHistoryActivity.this);

		// The layout width is read from the layout params, so it must be set in the layout itself,
		// not computed at layout time.
		length = chartLinearLayout.getLayoutParams().width / 30;

		// 把水平容器的宽度设置的和chartView一样宽度
		horizontalGraphView.getLayoutParams().width = length * 23;

		// The screen opens on the day view of today; it sends no query itself, so the first
		// request comes from the timer task.
		type = "day";

		// 获取当前系统时间（本地时间,注意：未采用服务器时间）
		getCurrentDate();
		// 实例化GridView列表
		getGridView(type);
		// All slots are unset here, so this draws an empty chart and caches nothing.
		loadData();

		updateGraphView();
		category.setOnItemClickListener(this);
	}

	public void getGridView(String type) {
		// A new GridView and adapter are built for each type, so callers remove the old grid and
		// set the click listener again after each call.
		horizontalHistoryAdapter = new HorizontalHistoryAdapter(this, type);
		category = new GridView(getApplicationContext());
		// Id 1 is the value onItemClick switches on; changing it stops date selection.
		category.setId(1);
		// One column per adapter entry keeps the strip in a single row that scrolls sideways.
		category.setNumColumns(horizontalHistoryAdapter.getCount());
		category.setGravity(Gravity.LEFT);
		category.setHorizontalSpacing(mainApplication.dip2px(
				DeviceHistoryActivity.this, 5));
		category.setSelector(new ColorDrawable(0));

		int width = 0;
		if (type != null && type.trim().equals("day")) {
			category.setColumnWidth(mainApplication.dip2px(
					DeviceHistoryActivity.this, 105));
			// The grid width in dp is entries times a per-type size: 35 for days, 50 for months,
			// 70 for years; with 7 day entries that is 245 dp.
			width = HorizontalHistoryAdapter.weekDay.length * 35;
		} else if (type != null && type.trim().equals("month")) {
			category.setColumnWidth(mainApplication.dip2px(
					DeviceHistoryActivity.this, 125));
			width = HorizontalHistoryAdapter.weekMonth.length * 50;
		} else {
			category.setColumnWidth(mainApplication.dip2px(
					DeviceHistoryActivity.this, 125));
			width = HorizontalHistoryAdapter.weekYear.length * 70;
		}

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				mainApplication.dip2px(DeviceHistoryActivity.this, width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		category.setLayoutParams(layoutParams);
		category.setSelection(0);
		category.setAdapter(horizontalHistoryAdapter);
		categoryLayout.addView(category);

		// The scroll is posted with a 5 ms delay so it runs after the new grid has been added.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				horizontalListView.scrollTo(1, 0);
			}
		}, 5);

		// The first entry of the strip is marked as selected after each rebuild.
		if (type != null && type.trim().equals("day")) {
			horizontalHistoryAdapter.weekBoolDay[0] = true;
		} else if (type != null && type.trim().equals("month")) {
			horizontalHistoryAdapter.weekBoolMonth[0] = true;
		} else {
			horizontalHistoryAdapter.weekBoolYear[0] = true;
		}
	}

	public void getCurrentDate() {
		// Every call resets the queried period to today and rebuilds the month arrays for today's
		// month; onClick and onItemClick call it first and then change parts of the period.
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		monthDay = mainApplication.getDays(year, month);
		monthDay();

		// Today's year and month are also published in MainApplication for other code.
		MainApplication.SEND_YEAR = year;
		MainApplication.SEND_MONTH = month;

		sendYear = year;
		// Months and days below 10 get a leading zero so keys always use two digits.
		if (month < 10) {
			sendMonth = "0" + month;
			currentMonth = "0" + month;
		} else {
			sendMonth = String.valueOf(month);
			currentMonth = String.valueOf(month);
		}
		if (day < 10) {
			sendDay = "0" + day;
			currentDay = "0" + day;
		} else {
			sendDay = String.valueOf(day);
			currentDay = String.valueOf(day);
		}
		sumApexValueTv.setText("0");
		sumValleyValueTv.setText("0");
		sumAveValueTv.setText("0");
		sumElectricCountTv.setText("0");
		// No partial hour is carried over until a new day reply or cache read sets it.
		MainApplication.LAST_HISTORY_DAY_DATA = null;
	}

	public void getDevice() {
		// Looks the device up in the CacheUtil singleton by id; devItem's serial is part of every
		// cache key.
		device_id = this.getIntent().getIntExtra("device_id", 0);
		devItem = CacheUtil.getInstance().getDevItem(device_id);
	}

	/**
	 * Sizes the month arrays to monthDay for 28 to 31 days; any other value keeps the current
	 * arrays.
	 */
	public void monthDay() {
		if (monthDay == 28) {
			intMonth = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
			intMonthNum = new float[28];
			boolMonth = new boolean[28];

		} else if (monthDay == 29) {
			intMonth = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
					29 };
			intMonthNum = new float[29];
			boolMonth = new boolean[29];

		} else if (monthDay == 30) {
			intMonth = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
					29, 30 };
			intMonthNum = new float[30];
			boolMonth = new boolean[30];

		} else if (monthDay == 31) {
			intMonth = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
					29, 30, 31 };
			intMonthNum = new float[31];
			boolMonth = new boolean[31];

		}
		// All month slots start as not received; boolMonth is only replaced when the arrays are
		// resized.
		Arrays.fill(intMonthNum, -1);
	}

	// 监听手机返回键：
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with no key repeat, releases shared resources and closes the
		// page; the event is still passed to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			mainApplication.closeCommResource();
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 添加监听
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The queried period is reset to today before the chosen type is applied.
		getCurrentDate();
		switch (v.getId()) {
		case R.id.device_history_day:
			// 把水平容器的宽度设置的和chartView一样宽度
			horizontalGraphView.getLayoutParams().width = length * 23;

			// Day slots are reset because getCurrentDate resets only the month arrays.
			Arrays.fill(intDayNum, -1);
			boolDay = new boolean[24];

			sumElectricTv
					.setText(getResources()
							.getString(R.string.day_electric_value));
			sumApexValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_day_unit));
			sumValleyValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_day_unit));
			sumAveValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_day_unit));

			deviceHistoryDay.setBackgroundResource(R.drawable.datebtn);
			// setWidth and setHeight take pixels here.
			deviceHistoryDay.setWidth(50);
			deviceHistoryDay.setHeight(50);
			deviceHistoryMonth.setBackgroundDrawable(null);
			deviceHistoryYear.setBackgroundDrawable(null);
			type = "day";

			// 实例化GridView列表
			categoryLayout.removeView(category);
			// The old grid is removed first because getGridView adds a new one to categoryLayout.
			getGridView(type);
			category.setOnItemClickListener(this);

			// Sequence for each type: remove the chart, draw an empty one from reset slots, then
			// let getCacheData fill it from cache or request it.
			chartLinearLayout.removeView(graphView);
			loadData();
			updateGraphView();

			// 查询缓存中，当前发送的日命令的数据是否存在
			getCacheData();
			break;
		case R.id.device_history_month:
			// Month width is one column less than the number of days, e.g. 30 days with length 30
			// gives 870.
			monthDay = mainApplication.getDays(year, month);
			monthDay();
			// 把水平容器的宽度设置的和chartView一样宽度
			horizontalGraphView.getLayoutParams().width = (intMonth.length - 1)
					* length;

			sumElectricTv
					.setText(getResources().getString(
							R.string.month_electric_value));
			sumApexValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_month_unit));
			sumValleyValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_month_unit));
			sumAveValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_month_unit));

			deviceHistoryDay.setBackgroundDrawable(null);
			deviceHistoryMonth.setBackgroundResource(R.drawable.datebtn);
			deviceHistoryMonth.setWidth(50);
			deviceHistoryMonth.setHeight(50);
			deviceHistoryYear.setBackgroundDrawable(null);
			type = "month";

			// 实例化GridView列表
			categoryLayout.removeView(category);
			getGridView(type);
			category.setOnItemClickListener(this);

			chartLinearLayout.removeView(graphView);
			loadData();
			updateGraphView();

			// 查询缓存中，当前发送的月命令的数据是否存在
			getCacheData();
			break;
		case R.id.device_history_year:
			// 把水平容器的宽度设置的和chartView一样宽度
			horizontalGraphView.getLayoutParams().width = length * 12;

			// Year slots are reset here; the width is 12 columns.
			Arrays.fill(intYearNum, -1);
			boolYear = new boolean[12];

			sumElectricTv
					.setText(getResources()
							.getString(R.string.year_electric_value));
			sumApexValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_year_unit));
			sumValleyValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_year_unit));
			sumAveValueUnitTv
					.setText(getResources()
							.getString(
									R.string.device_electric_peak_year_unit));

			deviceHistoryDay.setBackgroundDrawable(null);
			deviceHistoryMonth.setBackgroundDrawable(null);
			deviceHistoryYear.setBackgroundResource(R.drawable.datebtn);
			deviceHistoryYear.setWidth(50);
			deviceHistoryYear.setHeight(50);
			type = "year";

			// 实例化GridView列表
			categoryLayout.removeView(category);
			getGridView(type);
			category.setOnItemClickListener(this);

			chartLinearLayout.removeView(graphView);
			loadData();
			updateGraphView();

			// 查询缓存中，当前发送的年命令的数据是否存在
			getCacheData();
			break;
		}
	}

	public void getCacheData() {
		// Builds the key for the selected type, then shows cached data when its list is present
		// and not empty, or else sends a query.
		Map<String, List<Map<String, HistoryInfo>>> cacheData;
		if (type != null && type.equals("day")) {
			sendTime = new StringBuilder(String.valueOf(sendYear))
					.append(sendMonth).append(sendDay).toString();
			cacheData = CacheUtil.HISTORY_CACHE_DAY;

		} else if (type != null && type.equals("month")) {
			sendTime = new StringBuilder(String.valueOf(sendYear))
					.append(sendMonth).toString();
			cacheData = CacheUtil.HISTORY_CACHE_MONTH;

		} else {
			sendTime = String.valueOf(sendYear);
			cacheData = CacheUtil.HISTORY_CACHE_YEAR;

		}
		if (sendTime != null) {
			if (type != null && type.equals("day")) {
				// 如果缓存中存在当前日命令的数据，则读取缓存中的数据
				if (cacheData.get(sendTime.trim() + devItem.getDevSn().trim()) != null
						&& cacheData.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.size() != 0) {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " cache读取数据");
					// datas now refers to the cached list itself, so clearing that cache entry
					// later also empties datas.
					datas = cacheData.get(sendTime.trim()
							+ devItem.getDevSn().trim());

					// 从日数据缓存中取出最后一条数据
					currentTime = new StringBuilder(String.valueOf(year))
							.append(currentMonth).append(currentDay).toString();
					// The partial hour is recovered only for today, from the raw reply
					// packagerResolve stored in HISTORY_DATA_DAY.
					if (sendTime != null && currentTime != null
							&& sendTime.trim().equals(currentTime.trim())) {
						if (CacheUtil.HISTORY_DATA_DAY.get(sendTime.trim()
								+ devItem.getDevSn().trim()) == null) {
							MainApplication.LAST_HISTORY_DAY_DATA = null;
						} else {
							Map<String, String> map = CacheUtil.HISTORY_DATA_DAY.get(sendTime
									.trim() + devItem.getDevSn().trim());
							String data = map.get(devItem.getDevSn().trim());
							// The last comma-separated entry of the stored reply becomes the
							// partial-hour reading, as in packagerResolve.
							String[] strContents = data.trim().split(",");
							if (strContents != null && strContents.length > 0) {
								MainApplication.LAST_HISTORY_DAY_DATA = strContents[strContents.length -1];
							} 
						}
					} else {
						MainApplication.LAST_HISTORY_DAY_DATA = null;
					}

					// 校验cache缓存中的数据是否全部为false数据
					validateCache();
				} else {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " 不从cache读取数据");
					// 如果缓存中不存在当前日命令的数据，则发送数据获取命令
					if (MainApplication.NET_TYPE != 3) {
						if (SocketCommunication.SERVER_SOCKET != null
								&& SocketCommunication.SERVER_SOCKET
										.isConnected()
								&& !SocketCommunication.SERVER_SOCKET
										.isClosed() && MainApplication.PHONE != null) {
							// The query runs on CachedThreadPool; its reply arrives later through
							// updateUI.
							CachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									try {
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							makeShortText(getString(R.string.toast_server_socket_error));
						}
					} else {
						makeLongText(getString(R.string.no_net_title));
					}
				}
			} else if (type != null && type.equals("month")) {
				// Month and year views never use a partial hour.
				MainApplication.LAST_HISTORY_DAY_DATA = null;
				// 如果缓存中存在当前月命令的数据，则读取缓存中的数据
				if (cacheData.get(sendTime.trim() + devItem.getDevSn().trim()) != null
						&& cacheData.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.size() != 0) {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " cache读取数据");
					datas = cacheData.get(sendTime.trim()
							+ devItem.getDevSn().trim());
					// 校验cache缓存中的数据是否全部为false数据
					validateCache();
				} else {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " 不从cache读取数据");
					// 如果缓存中不存在当前月命令的数据，则发送数据获取命令
					if (MainApplication.NET_TYPE != 3) {
						if (SocketCommunication.SERVER_SOCKET != null
								&& SocketCommunication.SERVER_SOCKET
										.isConnected()
								&& !SocketCommunication.SERVER_SOCKET
										.isClosed() && MainApplication.PHONE != null) {
							CachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									try {
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							makeShortText(getString(R.string.toast_server_socket_error));
						}
					} else {
						makeLongText(getString(R.string.no_net_title));
					}
				}
			} else if (type != null && type.equals("year")) {
				MainApplication.LAST_HISTORY_DAY_DATA = null;
				// 如果缓存中存在当前年命令的数据，则读取缓存中的数据
				if (cacheData.get(sendTime.trim() + devItem.getDevSn().trim()) != null
						&& cacheData.get(
								sendTime.trim() + devItem.getDevSn().trim())
								.size() != 0) {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " cache读取数据");
					datas = cacheData.get(sendTime.trim()
							+ devItem.getDevSn().trim());
					// 校验cache缓存中的数据是否全部为false数据
					validateCache();
				} else {
					Log.i(TAG, "test type " + type + sendTime.trim()
							+ devItem.getDevSn().trim() + " 不从cache读取数据");
					// 如果缓存中不存在当前年命令的数据，则发送数据获取命令
					if (MainApplication.NET_TYPE != 3) {
						if (SocketCommunication.SERVER_SOCKET != null
								&& SocketCommunication.SERVER_SOCKET
										.isConnected()
								&& !SocketCommunication.SERVER_SOCKET
										.isClosed() && MainApplication.PHONE != null) {
							CachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									try {
										SocketCommunication.getInstance()
												.sendHistory(devItem, type,
														sendYear, sendMonth,
														sendDay);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							makeShortText(getString(R.string.toast_server_socket_error));
						}
					} else {
						makeLongText(getString(R.string.no_net_title));
					}
				}
			}
		}
	}

	/**
	 * Decides whether a cached list is worth drawing: it redraws from cache when any slot holds a
	 * value of zero or more, and otherwise empties that cache entry without redrawing.
	 */
	public void validateCache() {
		int count = 0;
		// Counting stops at the first value of zero or more, so count equals the list size only
		// when every slot is negative.
		for (int i = 0; i < datas.size(); i++) {
			HistoryInfo hi = datas.get(i).get("CUR_VALUE");
			// 统计值为false（小于0）的数据，遇到有效数据即停止
			if (hi.getId() < 0) {
				count++;
			} else {
				break;
			}
		}
		// 如果存在非false的数据，则直接更新界面
		if (count != datas.size()) {
			// 同步通知更新界面
			sendMessage(HISTORY_CACHE);
		} else {
			// 数据全部为false，清空对应的缓存
			MainApplication.LAST_HISTORY_DAY_DATA = null;

			// Since datas is the same list as the cache entry, clearing the entry leaves datas
			// empty as well.
			if (type != null && type.equals("day")) {
				if (CacheUtil.HISTORY_CACHE_DAY.get(sendTime.trim()
						+ devItem.getDevSn().trim()) != null) {
					CacheUtil.HISTORY_CACHE_DAY.get(
							sendTime.trim() + devItem.getDevSn().trim())
							.clear();
				}
			} else if (type != null && type.equals("month")) {
				if (CacheUtil.HISTORY_CACHE_MONTH.get(sendTime.trim()
						+ devItem.getDevSn().trim()) != null) {
					CacheUtil.HISTORY_CACHE_MONTH.get(
							sendTime.trim() + devItem.getDevSn().trim())
							.clear();
				}
			} else if (type != null && type.equals("year")) {
				if (CacheUtil.HISTORY_CACHE_YEAR.get(sendTime.trim()
						+ devItem.getDevSn().trim()) != null) {
					CacheUtil.HISTORY_CACHE_YEAR.get(
							sendTime.trim() + devItem.getDevSn().trim())
							.clear();
				}
			}
		}
	}

	/**
	 * Key of the selected period; each method rebuilds it before use, and packagerResolve's final
	 * check reads the value left by its parsing loop.
	 */
	private String sendTime = null;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The period starts again from today, so a day selection keeps the current year unless
		// changed below.
		getCurrentDate();
		switch (arg0.getId()) {
		// Only the date strip, whose id is set to 1 in getGridView, is handled.
		case 1:
			TextView tv = (TextView) arg1.findViewById(R.id.week_tv);
			TextView tvBottom = (TextView) arg1.findViewById(R.id.tv_bottom);
			if (type != null && type.equals("day")) {
				for (int i = 0; i < HorizontalHistoryAdapter.weekDay.length; i++) {
					if (i != arg2) {
						horizontalHistoryAdapter.weekBoolDay[i] = false;
					} else {
						horizontalHistoryAdapter.weekBoolDay[i] = true;
					}
				}

				// The day comes from the bottom label and the month from the first two characters
				// of the upper label.
				sendDay = tvBottom.getText().toString().trim();
				sendMonth = tv.getText().toString().substring(0,
						2);
				String getDate = new StringBuilder(String.valueOf(sendYear))
						.append("-").append(sendMonth).append("-")
						.append(sendDay).toString();
				try {
					// When mainApplication.timeParse returns false for that date string, the
					// previous year is queried; a parse failure leaves the year unchanged.
					boolean flag = mainApplication.timeParse(getDate);
					if (!flag) {
						sendYear--;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Arrays.fill(intDayNum, -1);
				boolDay = new boolean[24];

			} else if (type != null && type.equals("month")) {
				for (int i = 0; i < HorizontalHistoryAdapter.weekMonth.length; i++) {
					if (i != arg2) {
						horizontalHistoryAdapter.weekBoolMonth[i] = false;
					} else {
						horizontalHistoryAdapter.weekBoolMonth[i] = true;
					}
				}
				// In month mode the bottom label holds the month and the upper label the year.
				sendMonth = tvBottom.getText().toString().trim();
				sendYear = Integer.parseInt(tv.getText().toString().trim());
				// The month arrays are resized again, now to the selected month, replacing the
				// ones getCurrentDate built for today's month.
				monthDay = mainApplication.getDays(sendYear,
						Integer.parseInt(sendMonth));
				monthDay();
				// 把水平容器的宽度设置的和chartView一样宽度
				horizontalGraphView.getLayoutParams().width = (intMonth.length - 1)
						* length;
			} else {
				for (int i = 0; i < HorizontalHistoryAdapter.weekYear.length; i++) {
					if (i != arg2) {
						horizontalHistoryAdapter.weekBoolYear[i] = false;
					} else {
						horizontalHistoryAdapter.weekBoolYear[i] = true;
					}
				}
				// In year mode the bottom label holds the year.
				sendYear = Integer.parseInt(tvBottom.getText().toString()
						.trim());

				Arrays.fill(intYearNum, -1);
				boolYear = new boolean[12];
			}

			// The old chart is removed and the figures zeroed before the empty chart is drawn and
			// the cache is checked.
			chartLinearLayout.removeView(graphView);
			sumApexValueTv.setText("0");
			sumValleyValueTv.setText("0");
			sumAveValueTv.setText("0");

			// Redraws the strip so only the clicked entry shows as selected.
			horizontalHistoryAdapter.notifyDataSetChanged();
			loadData();
			updateGraphView();

			// 查询缓存中，当前发送命令的数据是否存在
			getCacheData();
			break;
		}

	}

	@Override
	public void updateUI(Context context, String params, Intent intent) {
		super.updateUI(context, params, intent);
		// Only the "updateHistory" update is handled; the reply text is read from the static
		// MainApplication.HISTORY_RECEIVE_DATA.
		if (params != null && params.trim().equals("updateHistory")) {
			packagerResolve(MainApplication.HISTORY_RECEIVE_DATA);
		}
	}

}
