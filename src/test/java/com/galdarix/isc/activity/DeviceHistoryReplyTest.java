/*
 * Unit-level tests of packagerResolve, run without a server. open() puts one device with id 1 and
 * SN into the cached device list, empties the static day caches and builds the screen for
 * device_id 1. It then waits for the toast from the screen's first refresh. reply() sets the
 * period and device the answer belongs to, passes the data, and drains the main looper so the
 * posted redraw reaches the views. The assertions read the four shown figures and the day caches.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.MainApplication;

/**
 * DeviceHistoryActivity.packagerResolve: the 'G' reply's data ("k[:mm]@value,...") to per-slot values, the
 * total, peak, valley and average it shows (value/10), the hour in progress, and when it redraws.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryReplyTest {

	private static final String SN = "0001ACCF23123456";
	private DeviceHistoryActivity screen;

	@Before
	public void open() {
		DevItem dev = new DevItem();
		dev.setId(1);
		dev.setDevSn(SN);
		CacheUtil.getInstance();
		CacheUtil.COMM_LIST_CACHE_MAP.put(CacheUtil.DEV_LIST, new ArrayList<>(Collections.singletonList(dev)));
		// These caches are static and would carry results over from earlier tests.
		CacheUtil.HISTORY_DATA_DAY.clear();
		CacheUtil.HISTORY_CACHE_DAY.clear();
		screen = Robolectric.buildActivity(DeviceHistoryActivity.class, new Intent().putExtra("device_id", 1))
				.setup().get();
		// its refresh task has run once: without a server it only shows the toast
		Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private void reply(String period, String device, String data) {
		// Only a reply whose period and device match what the screen shows is drawn, as
		// aReplyForAnotherPeriodOrDeviceIsNotDrawn checks.
		MainApplication.HISTORY_TIME = period;
		MainApplication.HISTORY_DEVITEM = device;
		screen.packagerResolve(data);
		// The redraw is posted to the main thread, so the queue is run before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shown(int id) {
		return DeviceHistoryActivityTest.shown(screen, id);
	}

	private void assertShown(String total, String peak, String valley, String average) {
		assertEquals(total, shown(R.id.sum_electric_count_tv));
		assertEquals(peak, shown(R.id.sum_apex_value_tv));
		assertEquals(valley, shown(R.id.sum_valley_value_tv));
		assertEquals(average, shown(R.id.sum_ave_value_tv));
	}

	private static String day(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -back);
		// A yyyyMMdd key is used; its first 6 characters give the month period and its first 4 the
		// year period.
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	@Test
	public void todayTakesTheFirstValuePerHourAndAddsTheHourInProgress() {
		String today = day(0);
		reply(today, SN, "1:00@12,2:00@30,2:40@45");
		// 1.2 + 3.0, and 4.5 - 3.0 for 2:00..2:40 (its minute is within 15..58)
		assertShown("5.70", "3.00", "1.20", "1.90");
		// Only the reply's last entry is kept in LAST_HISTORY_DAY_DATA; the whole reply is cached
		// under date+SN and device, and the day cache holds 24 hourly slots.
		assertEquals("2:40@45", MainApplication.LAST_HISTORY_DAY_DATA);
		assertEquals("1:00@12,2:00@30,2:40@45", CacheUtil.HISTORY_DATA_DAY.get(today + SN).get(SN));
		assertEquals(24, CacheUtil.HISTORY_CACHE_DAY.get(today + SN).size());
	}

	@Test
	public void aMinuteOutside15To58AddsNoHourInProgress() {
		reply(day(0), SN, "1:00@12,2:00@30,2:10@45");
		// Minute 10 is outside the range, so only the two full hours count: 4.20 in total, 4.20 /
		// 2 = 2.10 on average.
		assertShown("4.20", "3.00", "1.20", "2.10");
	}

	@Test
	public void anotherDayKeepsNoHourInProgress() {
		// The grid's item 1 switches the screen to yesterday before yesterday's reply arrives.
		DeviceHistoryActivityTest.pick(screen, 1);
		reply(day(1), SN, "1:00@12,2:00@30,2:40@45");
		assertShown("4.20", "3.00", "1.20", "2.10");
		// For a past day neither the last entry nor the raw reply is kept.
		assertNull(MainApplication.LAST_HISTORY_DAY_DATA);
		assertNull(CacheUtil.HISTORY_DATA_DAY.get(day(1) + SN));
	}

	@Test
	public void monthKeysAreDaysAndYearKeysAreMonthsTheLaterValueWins() {
		screen.findViewById(R.id.device_history_month).performClick();
		// Day 15 appears twice and its later value 30 wins: 1.0 + 3.0 = 4.00, with an average of
		// 2.00 over two days.
		reply(day(0).substring(0, 6), SN, "1@10,15@20,15@30");
		assertShown("4.00", "3.00", "1.00", "2.00");
		screen.findViewById(R.id.device_history_year).performClick();
		// Month 3 gives 10.00 and month 12 gives 5.00: 15.00 in total, 7.50 on average.
		reply(day(0).substring(0, 4), SN, "3@100,12@50");
		assertShown("15.00", "10.00", "5.00", "7.50");
		assertNull(MainApplication.LAST_HISTORY_DAY_DATA);
	}

	@Test
	public void aReplyForAnotherPeriodOrDeviceIsNotDrawn() {
		// Yesterday's period and another device's serial both fail to match, so the figures stay
		// at zero.
		reply(day(1), SN, "1:00@12");
		reply(day(0), "0001ACCF23000000", "1:00@12");
		assertShown("0.00", "0.00", "0.00", "0.00");
	}
}
