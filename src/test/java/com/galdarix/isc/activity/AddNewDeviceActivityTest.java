package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;

import stubs.NewPlug;
import stubs.Plug;

/** Adding a socket from home: one-key setup and access-point setup, each ending with the socket on the home list. */
@RunWith(RobolectricTestRunner.class)
public class AddNewDeviceActivityTest {

	/**
	 * A LinkedHashMap keeps the insertion order. "home" is item 0 and "neighbour" item 1 in the
	 * network picker, shown with these strengths, e.g. "40%".
	 */
	static final Map<String, Integer> SEEN = new LinkedHashMap<>();
	static {
		SEEN.put("home", 80);
		SEEN.put("neighbour", 40);
	}
	MainApplication app;
	WifiManager wifi;

	@Before
	public void setUp() {
		app = (MainApplication) Host.app();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// This matches the "home" Wi-Fi that the one-key page and the picker expect.
		shadowOf(info).setSSID("home");
		shadowOf(wifi).setConnectionInfo(info);
		Host.wifi();
		Host.allowLocalActivities();
	}

	@After
	public void tearDown() {
		// Stopped even when a test fails during setup, before the plugs and statics go.
		MainApplication.FIRST_CONFIG.stopTransmitting();
		Plug.stopAll();
		Host.reset();
	}

	/** Home on the Wi-Fi "home", logged in (as the download leaves it); the add screen opened from it. */
	Activity open(Activity[] home) {
		app.saveLoginFirst();
		app.saveUserInfo(NewHomePageActivityTest.PHONE, "123456");
		Host.launch(StartActivity.class, null);
		home[0] = Host.waitForNext(10000);
		// The app must have read the network before the add button is pressed.
		Host.idleUntil(() -> MainApplication.NET_TYPE == 1, 5000);
		home[0].findViewById(R.id.add_new_device).performClick();
		Activity add = Host.follow();
		// add is null when the add screen was refused, and the wait then ends at once.
		Host.idleUntil(() -> add == null || view(add, R.id.et_wifi_name_common) != null, 2000);
		return add;
	}

	/** A view of the add screen or of one of its pages (each page's decor view is a root of its own ids). */
	static View view(Activity add, int id) {
		ViewGroup pages = (ViewGroup) add.findViewById(R.id.viewpage_add_new_device);
		for (int i = 0; i < pages.getChildCount(); i++) {
			// Pages are searched first, so an id found on a page wins over the add screen's own.
			if (pages.getChildAt(i).findViewById(id) != null) {
				return pages.getChildAt(i).findViewById(id);
			}
		}
		return add.findViewById(id);
	}

	/** The page a view is on: a child activity, whose finish Android passes on to the add screen. */
	static Activity page(Activity add, int id) {
		return (Activity) view(add, id).getContext();
	}

	static String text(Activity add, int id) {
		return ((TextView) view(add, id)).getText().toString();
	}

	/** The new socket is bound and one of the home screen's rows shows it. */
	void listed(Activity home, NewPlug plug) {
		assertTrue(Host.idleUntil(() -> plug.bound, 15000));
		// The home list names a new socket "设备" followed by its devSn from index 8.
		String name = "设备" + plug.devSn().substring(8);
		assertTrue(Host.idleUntil(() -> {
			// row gives null past the last row, which ends the scan.
			for (int i = 0; NewHomePageActivityTest.row((NewHomePageActivity) home, i) != null; i++) {
				if (name.equals(((TextView) NewHomePageActivityTest.row((NewHomePageActivity) home, i)
						.findViewById(R.id.device_name)).getText().toString())) {
					return true;
				}
			}
			return false;
		}, 5000));
	}

	@Test
	public void onlyTheCreatorOrNoFamilyOpensTheAddScreen() {
		// The family was created by another phone, so the logged-in user may not add sockets.
		SQLiteOperator.getInstance(app).insertDataForDownLoad("devgroup",
				new String[] { "'G1'", "'Family'", "'2024-01-01'", "'13900000000'", "''" });
		Activity[] home = new Activity[1];
		assertNull(open(home));
		assertEquals(app.getString(R.string.device_add_no_authority), ShadowToast.getTextOfLatestToast());
		// Making the user the creator lets the same button open the add screen.
		MainApplication.GROUP_ITEM.setCreateUser(NewHomePageActivityTest.PHONE);
		home[0].findViewById(R.id.add_new_device).performClick();
		assertTrue(Host.follow() instanceof AddNewDeviceActivity);
	}

	/** The family's socket is already on the network, so the new one is not the only one answering discovery. */
	@Test
	public void oneKeySetupSendsTheWifiAndAddsAndBindsTheNewSocket() throws Exception {
		// Saved as the family's socket before the add screen opens.
		Plug first = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 0).start();
		DevItem item = new DevItem();
		item.setDevSn(first.devSn());
		app.saveDevice(item);
		NewPlug plug = new NewPlug("AC:CF:23:00:00:07", "127.0.0.7", SEEN).listen();
		app.saveWifiInfo("home", "secret");
		Activity[] home = new Activity[1];
		Activity add = open(home);
		assertEquals("home", text(add, R.id.et_wifi_name_easylink));
		assertEquals("secret", text(add, R.id.et_wifi_password_easylink));
		view(add, R.id.but_configuration_easylink).performClick();
		// Finishing the one-key page finishes the add screen too.
		assertTrue(Host.idleUntil(page(add, R.id.but_configuration_easylink)::isFinishing, 30000));
		assertEquals("Device " + plug.devSn() + ": added", ShadowToast.getTextOfLatestToast());
		// Progress above 0 shows the search actually ran.
		assertTrue(((ProgressBar) view(add, R.id.progressBar_search_device_easylink)).getProgress() > 0);
		assertEquals("home/secret", plug.ssid + "/" + plug.password);
		listed(home[0], plug);
	}

	/** The add screen with one-key setup under way. */
	Activity configuring() {
		Activity add = open(new Activity[1]);
		view(add, R.id.but_configuration_easylink).performClick();
		assertTrue(Host.idleUntil(() -> ((ProgressBar) view(add, R.id.progressBar_search_device_easylink)).getProgress() > 0, 10000));
		return add;
	}

	/** Whether the Wi-Fi is still being sent: a socket plugged in now gets configured. */
	static boolean stillSending() throws Exception {
		// A plug listening only now can be configured only while the Wi-Fi is still being sent.
		NewPlug plug = new NewPlug("AC:CF:23:00:00:07", "127.0.0.7", SEEN).listen();
		return Host.idleUntil(() -> plug.configured, 2000);
	}

	/** Back during one-key setup stops sending the Wi-Fi. */
	@Test
	public void backDuringOneKeySetupStopsSendingTheWifi() throws Exception {
		Activity add = configuring();
		// Both events are needed, because an activity handles back on key up after tracking the
		// key down.
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(add.isFinishing());
		assertFalse(stillSending());
	}

	/** The system closes the add screen (not the back key). */
	@Test
	public void aScreenClosedDuringOneKeySetupStopsSendingTheWifi() throws Exception {
		// Destroyed without finish, as when the system closes the screen.
		new Instrumentation().callActivityOnDestroy(configuring());
		assertFalse(stillSending());
	}

	/** Configure on the one-key page with this name and password; the toast it gives. */
	String configure(Activity add, String name, String password) {
		((EditText) view(add, R.id.et_wifi_name_easylink)).setText(name);
		((EditText) view(add, R.id.et_wifi_password_easylink)).setText(password);
		view(add, R.id.but_configuration_easylink).performClick();
		Host.idleUntil(() -> false, 100);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void oneKeySetupRefusesABadNameOrPasswordAndNeedsWifi() throws Exception {
		NewPlug plug = new NewPlug("AC:CF:23:00:00:07", "127.0.0.7", SEEN).listen();
		Activity add = open(new Activity[1]);
		// Each case gets its own toast: a blank name, a 32-character name and a 16-character
		// password.
		assertEquals(app.getString(R.string.toast_wifi_name), configure(add, " ", ""));
		assertEquals(app.getString(R.string.string_wifi_name_error_message),
				configure(add, "a-name-of-thirty-two-characters!", ""));
		assertEquals(app.getString(R.string.string_wifi_pwd_error_message), configure(add, "home", "a-password-of-16"));
		// On mobile data a valid name and password still fail with the current-WLAN message.
		Host.mobile();
		Host.idleUntil(() -> MainApplication.NET_TYPE == 2, 5000);
		assertEquals(app.getString(R.string.string_current_wlan_error_message), configure(add, "home", "secret"));
		// The plug never got the Wi-Fi, and one-key setup never started.
		assertFalse(Host.idleUntil(() -> plug.configured || MainApplication.IS_EASY_LINK, 1000));
	}

	/** The access-point page searches, shows the socket's MAC; returns the page's text view of it. */
	TextView search(Activity add, String mac) {
		view(add, R.id.text_common_schema).performClick();
		TextView found = (TextView) view(add, R.id.text_search_new_device);
		assertTrue(Host.idleUntil(() -> found.getText().toString().endsWith(mac), 10000));
		return found;
	}

	@Test
	public void accessPointSetupWritesThePickedNetworkAndAddsTheSocket() throws Exception {
		NewPlug plug = new NewPlug("AC:CF:23:00:00:08", "127.0.0.8", SEEN).listen();
		Activity[] home = new Activity[1];
		Activity add = open(home);
		search(add, plug.mac);
		view(add, R.id.wifi_photo).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The item text is the name and strength from SEEN.
		assertEquals("neighbour\n信号强度:40%", list.getListView().getAdapter().getItem(1));
		// Item 0 is "home", which then fills the name field.
		shadowOf(list).clickOnItem(0);
		assertEquals("home", text(add, R.id.et_wifi_name_common));
		((EditText) view(add, R.id.et_wifi_password_common)).setText("secret");
		view(add, R.id.but_configuration_common).performClick();
		assertTrue(Host.idleUntil(page(add, R.id.but_configuration_common)::isFinishing, 10000));
		assertEquals(app.getString(R.string.string_add_new_device_common_message), ShadowToast.getTextOfLatestToast());
		// The plug received the network and the cloud address from the access-point page.
		assertEquals("home/secret/" + MainApplication.DOMAIN + ":7001",
				plug.ssid + "/" + plug.password + "/" + plug.cloudHost + ":" + plug.cloudPort);
		// Afterwards the phone rejoins "home", and its configuration is quoted as in
		// WifiAdmin.addWifi.
		WifiConfiguration rejoined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"home\"/\"secret\"", rejoined.SSID + "/" + rejoined.preSharedKey);
		listed(home[0], plug);
	}

	/** The system closes the add screen during a search (not the back key): the next add screen searches anew. */
	@Test
	public void aScreenClosedDuringASearchLetsTheNextOneSearch() throws Exception {
		Activity[] home = new Activity[1];
		Activity add = open(home);
		view(add, R.id.text_common_schema).performClick();
		// Destroyed mid-search without finish, so only onDestroy can end the search.
		new Instrumentation().callActivityOnDestroy(add);
		NewPlug plug = new NewPlug("AC:CF:23:00:00:08", "127.0.0.8", SEEN).listen();
		home[0].findViewById(R.id.add_new_device).performClick();
		search(Host.follow(), plug.mac);
	}

	@Test
	public void accessPointRefusingTheWriteShowsTheError() throws Exception {
		// This plug's list has no "home", the name typed at 875, and the test expects the write
		// refused.
		Map<String, Integer> seen = new LinkedHashMap<>();
		seen.put("neighbour", 40);
		NewPlug plug = new NewPlug("AC:CF:23:00:00:08", "127.0.0.8", seen).listen();
		Activity add = open(new Activity[1]);
		TextView found = search(add, plug.mac);
		((EditText) view(add, R.id.et_wifi_name_common)).setText("home");
		view(add, R.id.but_configuration_common).performClick();
		assertTrue(Host.idleUntil(() -> found.getText().toString().equals(app.getString(R.string.tex_no_SmsData_div)),
				10000));
		assertFalse(plug.configured);
		// On a refused write, no network is added to the phone.
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
	}
}
