/*
 * End-to-end tests of a socket's history tab. family() logs in against a cloud holding one socket;
 * the tests store the socket's energy counter readings in the cloud, each at an epoch-millisecond
 * time. home() waits for the first row and the finished download, and historyTab() follows that
 * row to the detail screen's second page. The tests then read the shown totals and chart points
 * after a period is chosen with the day, month and year buttons or the date grid. They cover the
 * day view, a comma-decimal locale, month and year views served from the cache on a second visit,
 * and the toasts when there is no server or no network.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.isc.view.GraphView;
import com.galdarix.util.MainApplication;

import stubs.Cloud;
import stubs.Plug;

/** The history tab of a socket: its energy use by day, month and year, from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryActivityTest {

	static final String PHONE = "13812345678";
	static final String SN = "0001ACCF23000001";
	private Cloud cloud;

	@After
	public void tearDown() {
		// Some tests never call family(), so the cloud is closed only when one was made.
		Plug.stopAll();
		Host.reset();
		if (cloud != null) {
			cloud.close();
		}
	}

	/** The user's family in the cloud with one socket, and a stored login with the cloud's code. */
	private void family() throws IOException {
		cloud = NewHomePageActivityTest.cloudLogin();
		cloud.socket("G" + PHONE, SN, "Lamp");
	}

	/** Home, then the socket's row, then the detail screen's history tab. */
	private static DeviceHistoryActivity historyTab(NewHomePageActivity home) {
		NewHomePageActivityTest.row(home, 0).findViewById(R.id.lin_device_new1).performClick();
		// Called before the detail screen is followed, because its pages are child activities that
		// Host.child then looks up.
		Host.allowLocalActivities();
		GroupWidgetActivity detail = (GroupWidgetActivity) Host.follow();
		((ViewPager) detail.findViewById(R.id.group_viewpager)).setCurrentItem(1);
		return Host.child(detail, "historyInfo");
	}

	private static NewHomePageActivity home() {
		NewHomePageActivity home = NewHomePageActivityTest.start();
		assertTrue(Host.idleUntil(
				() -> NewHomePageActivityTest.row(home, 0) != null && MainApplication.IS_DOWNLOAD_SUCCESS, 20000));
		return home;
	}

	static String shown(DeviceHistoryActivity history, int id) {
		return ((TextView) history.findViewById(id)).getText().toString();
	}

	private static String kwh(double value) {
		// Locale.ROOT always gives a dot decimal: kwh(0.5) is "0.50", whatever the default locale
		// is.
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static boolean totalIs(DeviceHistoryActivity history, String total) {
		// The total appears only after the cloud's reply is processed, so this polls for up to 15
		// s instead of reading once.
		return Host.idleUntil(() -> total.equals(shown(history, R.id.sum_electric_count_tv)), 15000);
	}

	/** The chart's points: one per hour, day or month. */
	private static GraphView.GraphData[] chart(DeviceHistoryActivity history) {
		View chart = ((LinearLayout) history.findViewById(R.id.chartLinearLayout)).getChildAt(0);
		// The chart computes its points while drawing, so it is drawn into a throwaway bitmap of
		// its own size before the private values of its first graph are read.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		return ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(chart, "mGraph")).get(0), "values");
	}

	static void pick(DeviceHistoryActivity history, int item) {
		// The date grid is looked up by id 1. In these tests, item 1 is the previous period:
		// yesterday in the day view, last month in the month view.
		GridView dates = (GridView) history.findViewById(1);
		dates.performItemClick(dates.getAdapter().getView(item, null, dates), item, item);
	}

	private static long at(LocalDateTime time) {
		// Local wall-clock times become epoch milliseconds in the system zone, so full hours line
		// up with the app's hour slots.
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void openingShowsTodaysHoursWithTotalPeakValleyAndAverage() throws IOException {
		// in the first hour of a day no hour of today is complete: then yesterday's day view is read instead
		int hours = LocalDateTime.now().getHour() >= 1 ? LocalDateTime.now().getHour() : 24;
		family();
		// the socket's counter at every full hour: hour h used 100 h Wh
		LocalDateTime midnight = LocalDate.now().minusDays(hours == 24 ? 1 : 0).atStartOfDay();
		for (int h = 0; h <= hours; h++) {
			// The difference between readings h-1 and h is 50h(h+1) - 50(h-1)h = 100h Wh: for
			// example 1600 - 1300 = 300 Wh for h = 3.
			cloud.energy(SN, at(midnight.plusHours(h)), 1000 + 50 * h * (h + 1));
		}
		Host.wifi();
		DeviceHistoryActivity history = historyTab(home());
		if (hours == 24) {
			// At hour 0 the test picks yesterday, whose 24 hours all have readings.
			pick(history, 1);
		}

		// The total is the sum of 100h Wh for h = 1..hours, which is hours(hours+1)/20 kWh: with
		// hours = 4, 1000 Wh shows as "1.00".
		assertTrue(totalIs(history, kwh(hours * (hours + 1) / 20.0)));
		// The peak is the last complete hour, 100·hours Wh, and the valley is hour 1, 100 Wh,
		// shown as 0.10 kWh. The average is the total over hours: (hours+1)/20.
		assertEquals(kwh(hours / 10.0), shown(history, R.id.sum_apex_value_tv));
		assertEquals("0.10", shown(history, R.id.sum_valley_value_tv));
		assertEquals(kwh((hours + 1) / 20.0), shown(history, R.id.sum_ave_value_tv));
		assertEquals(history.getString(R.string.device_electric_peak_day_unit),
				shown(history, R.id.sum_ave_value_unit_tv));
		GraphView.GraphData[] points = chart(history);
		assertEquals(24, points.length);
		for (int h = 1; h <= 24; h++) {
			// There are always 24 hourly points, but only completed hours are visible; points[h-1]
			// is hour h.
			assertEquals(h <= hours, points[h - 1].isView());
		}
		assertEquals(kwh(hours / 10.0), points[hours - 1].getName());
	}

	/** Where the phone writes decimals with a comma, the day chart draws with its peak and total in that form. */
	@Test
	public void commaDecimalSeparatorStillDrawsTheDayChart() throws IOException {
		Locale phone = Locale.getDefault();
		// The default locale is changed for the whole JVM, so the finally block puts the phone's
		// locale back for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			int hours = LocalDateTime.now().getHour() >= 1 ? LocalDateTime.now().getHour() : 24;
			family();
			LocalDateTime midnight = LocalDate.now().minusDays(hours == 24 ? 1 : 0).atStartOfDay();
			for (int h = 0; h <= hours; h++) {
				// Here each hour uses a flat 100 Wh, so the peak is "0,10" and the total is
				// hours/10 kWh, formatted the German way.
				cloud.energy(SN, at(midnight.plusHours(h)), 1000 + 100 * h);
			}
			Host.wifi();
			DeviceHistoryActivity history = historyTab(home());
			if (hours == 24) {
				pick(history, 1);
			}
			assertTrue(totalIs(history, String.format(Locale.GERMANY, "%.2f", hours / 10.0)));
			assertEquals("0,10", shown(history, R.id.sum_apex_value_tv));
			assertEquals(24, chart(history).length);
		} finally {
			Locale.setDefault(phone);
		}
	}

	@Test
	public void monthAndYearChangeTheViewAnotherMonthIsAskedForAndAFetchedOneComesFromTheCache() throws IOException {
		family();
		// last month: 1 kWh a day; this month the socket's own counter, read through the cloud, adds 0.5 kWh
		YearMonth last = YearMonth.now().minusMonths(1);
		// The loop stores a reading at the start of each day of last month plus the first day of
		// this month (d = length + 1), each reading 1000 Wh above the previous one.
		for (int d = 1; d <= last.lengthOfMonth() + 1; d++) {
			cloud.energy(SN, at(last.atDay(1).atStartOfDay().plusDays(d - 1)), 5000 + 1000 * (d - 1));
		}
		// The plug's own counter is 500 Wh above the last stored reading, so this month's total is
		// 0.50 kWh.
		Plug plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 0f, 5000 + 1000 * last.lengthOfMonth() + 500).start();
		// On mobile data the app reaches the plug only through the cloud, which hands its frames
		// to the plug.
		cloud.attach(SN, plug::handle);
		Host.mobile();
		NewHomePageActivity home = home();
		// This waits until the socket's first reading has come through the cloud and its row shows
		// info.
		assertTrue(Host.idleUntil(() -> !NewHomePageActivityTest.info(home, 0).isEmpty(), 15000));
		DeviceHistoryActivity history = historyTab(home);

		history.findViewById(R.id.device_history_month).performClick();
		assertTrue(totalIs(history, "0.50"));
		assertEquals(history.getString(R.string.month_electric_value), shown(history, R.id.sum_electric_tv));
		assertEquals(history.getString(R.string.device_electric_peak_month_unit),
				shown(history, R.id.sum_apex_value_unit_tv));
		// The month chart has one point per day of the current month.
		assertEquals(YearMonth.now().lengthOfMonth(), chart(history).length);

		pick(history, 1);
		// Last month used 1 kWh on each of its days, so the total equals its length and the
		// average is 1.00.
		assertTrue(totalIs(history, kwh(last.lengthOfMonth())));
		assertEquals("1.00", shown(history, R.id.sum_ave_value_tv));
		assertEquals(last.lengthOfMonth(), chart(history).length);

		history.findViewById(R.id.device_history_year).performClick();
		// The year total includes last month only when it is in the same year; in January, last
		// month is in the previous year, leaving 0.50.
		assertTrue(totalIs(history, kwh(0.5 + (last.getYear() == LocalDate.now().getYear() ? last.lengthOfMonth() : 0))));
		assertEquals(history.getString(R.string.device_electric_peak_year_unit),
				shown(history, R.id.sum_valley_value_unit_tv));
		assertEquals(12, chart(history).length);
		// HISTORY_TIME holds the last period requested, and is kept here to show later that no new
		// request was made.
		String asked = MainApplication.HISTORY_TIME;

		// both months were fetched: they show at once, and nothing more is asked
		history.findViewById(R.id.device_history_month).performClick();
		// A single idle, with no polling, proves the month is shown from the cache and not from a
		// new cloud reply.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.50", shown(history, R.id.sum_electric_count_tv));
		pick(history, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(kwh(last.lengthOfMonth()), shown(history, R.id.sum_electric_count_tv));
		// The test waits half a second for any late request, then checks that the last requested
		// period is unchanged.
		Host.idleUntil(() -> false, 500);
		assertEquals(asked, MainApplication.HISTORY_TIME);
	}

	@Test
	public void withoutServerOrNetworkTheToastsShowAndNothingIsAsked() {
		Host.wifi();
		// The socket is given without a cloud, so every history request fails to reach a server.
		NewHomePageActivity home = NewHomePageActivityTest.home(new Plug("AC:CF:23:00:00:01", "127.0.0.2", 0f, 0));
		assertTrue(Host.idleUntil(() -> NewHomePageActivityTest.row(home, 0) != null, 5000));
		DeviceHistoryActivity history = historyTab(home);

		String noServer = history.getString(R.string.toast_server_socket_error);
		// Opening the tab already tries a request and shows the server error; reset lets the month
		// click be seen as showing it again.
		assertTrue(Host.idleUntil(() -> noServer.equals(ShadowToast.getTextOfLatestToast()), 5000));
		ShadowToast.reset();
		history.findViewById(R.id.device_history_month).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(noServer, ShadowToast.getTextOfLatestToast());

		Host.noNetwork();
		// The app must first have seen that the network is gone; only then is the year click's
		// toast the no-network one.
		assertTrue(Host.idleUntil(() -> MainApplication.NET_TYPE == 3, 5000));
		history.findViewById(R.id.device_history_year).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(history.getString(R.string.no_net_title), ShadowToast.getTextOfLatestToast());
		// No period was ever recorded, so nothing was asked.
		assertNull(MainApplication.HISTORY_TIME);
	}
}
