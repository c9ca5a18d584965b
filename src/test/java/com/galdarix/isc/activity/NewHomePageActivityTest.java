package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import stubs.Cloud;
import stubs.Plug;

/** The home screen: the family's sockets with their readings, switching them, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class NewHomePageActivityTest {

	static final String PHONE = "13812345678";
	Plug plug;
	Cloud cloud;

	@Before
	public void setUp() throws Exception {
		// Started before each test with its relay on; tests that need an offline socket build one
		// without start().
		plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 1234.5).start();
		plug.relay = true;
	}

	@After
	public void tearDown() {
		Plug.stopAll();
		Host.reset();
		if (cloud != null) {
			cloud.close();
		}
	}

	/** A stored login with one socket in the family, as the data download leaves it; returns the home screen. */
	static NewHomePageActivity home(Plug... plugs) {
		MainApplication app = (MainApplication) Host.app();
		// Marks the login as already done once and stores the phone, so the start screen goes
		// straight to home.
		app.saveLoginFirst();
		app.saveUserInfo(PHONE, "123456");
		for (Plug p : plugs) {
			DevItem item = new DevItem();
			item.setDevSn(p.devSn());
			// Only the serial is saved, no name, so the row shows a default name ending in the
			// MAC's last eight hex digits.
			app.saveDevice(item);
		}
		app.getDeviceInfo(true);
		return start();
	}

	/** The user's family in the cloud stand-in (the caller adds its sockets) and a stored login with its code. */
	static Cloud cloudLogin() throws IOException {
		Cloud cloud = new Cloud();
		cloud.group("G" + PHONE, "Home", PHONE);
		cloud.member("G" + PHONE, "Me", PHONE);
		MainApplication app = (MainApplication) Host.app();
		app.saveLoginFirst();
		// The stored password is a code the cloud issued, so the automatic login succeeds.
		app.saveUserInfo(PHONE, cloud.issueCode(PHONE));
		return cloud;
	}

	/** From the start screen to home. */
	static NewHomePageActivity start() {
		Host.launch(StartActivity.class, null);
		return (NewHomePageActivity) Host.waitForNext(10000);
	}

	static View row(NewHomePageActivity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.device_listview);
		// getChildAt takes an index among visible children, so the first visible position is
		// subtracted; the result is null for a row not on screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String info(NewHomePageActivity home) {
		return info(home, 0);
	}

	static String info(NewHomePageActivity home, int position) {
		View row = row(home, position);
		// An empty string while the row is not laid out lets idleUntil keep polling.
		return row == null ? "" : ((TextView) row.findViewById(R.id.device_info)).getText().toString();
	}

	/** Two sockets on the home Wi-Fi: each is found on the LAN, though the app reads one discovery reply a round. */
	@Test
	public void wifiListsTheSocketsWithTheirReadingsFromTheLan() throws Exception {
		Plug other = new Plug("AC:CF:23:00:00:02", "127.0.0.3", 60f, 0).start();
		other.relay = true;
		Host.wifi();
		NewHomePageActivity home = home(plug, other);
		// Both rows must show "A": a socket found in a later discovery round still appears.
		assertTrue(Host.idleUntil(() -> info(home, 0).contains("A") && info(home, 1).contains("A"), 20000));
		// Current is power over 220 V: 100 W gives 0.45 A, 60 W gives 0.27 A.
		String[] shown = { "设备23000001 Voltage: 220V Current: 0.45A", "设备23000002 Voltage: 220V Current: 0.27A" };
		for (int i = 0; i < 2; i++) {
			View row = row(home, i);
			assertEquals(shown[i], ((TextView) row.findViewById(R.id.device_name)).getText() + " " + info(home, i));
			assertEquals(R.drawable.online_true,
					shadowOf(((ImageView) row.findViewById(R.id.device_online)).getDrawable()).getCreatedFromResId());
			assertTrue(row.findViewById(R.id.device_state).isSelected());
		}
	}

	@Test
	public void rowButtonSwitchesTheSocketOverTheLanAndAnOfflineSocketGetsTheToast() throws Exception {
		Host.wifi();
		// This socket is never started, so it stays offline.
		NewHomePageActivity home = home(plug, new Plug("AC:CF:23:00:00:02", "127.0.0.3", 60f, 0));
		assertTrue(Host.idleUntil(() -> info(home).contains("A"), 15000));
		row(home, 1).findViewById(R.id.device_state).performClick();
		assertEquals("设备23000002 is offline", ShadowToast.getTextOfLatestToast());
		row(home, 0).findViewById(R.id.device_state).performClick();
		assertTrue(Host.idleUntil(() -> !plug.relay && !row(home, 0).findViewById(R.id.device_state).isSelected(), 5000));
		row(home, 0).findViewById(R.id.device_state).performClick();
		assertTrue(Host.idleUntil(() -> plug.relay && row(home, 0).findViewById(R.id.device_state).isSelected(), 5000));
	}

	@Test
	public void mobileDataListsAndSwitchesTheSocketThroughTheCloud() throws Exception {
		Plug away = new Plug("AC:CF:23:00:00:03", "127.0.0.4", 2000f, 0).start();
		cloud = cloudLogin();
		cloud.socket("G" + PHONE, away.devSn(), "Heater");
		// The cloud passes commands for this socket to the socket's handler.
		cloud.attach(away.devSn(), away::handle);
		Host.mobile();
		NewHomePageActivity home = start();
		assertTrue(Host.idleUntil(() -> info(home).contains("A"), 20000));
		assertEquals("Heater", ((TextView) row(home, 0).findViewById(R.id.device_name)).getText().toString());
		assertEquals("Voltage: 220V Current: 0.00A", info(home));
		row(home, 0).findViewById(R.id.device_state).performClick();
		assertTrue(Host.idleUntil(() -> away.relay && row(home, 0).findViewById(R.id.device_state).isSelected(), 5000));
	}

	/** On mobile data a socket that answers only after another one has is still read. */
	@Test
	public void mobileDataReadsASocketThatAnswersAfterAnother() throws Exception {
		// The oven starts only after the lamp has been read, so its first reply comes after
		// another socket's.
		Plug oven = new Plug("AC:CF:23:00:00:02", "127.0.0.3", 60f, 0);
		cloud = cloudLogin();
		cloud.socket("G" + PHONE, plug.devSn(), "Lamp");
		cloud.socket("G" + PHONE, oven.devSn(), "Oven");
		cloud.attach(plug.devSn(), plug::handle);
		cloud.attach(oven.devSn(), oven::handle);
		Host.mobile();
		NewHomePageActivity home = start();
		assertTrue(Host.idleUntil(() -> info(home, 0).contains("A"), 20000));
		oven.start();
		assertTrue(Host.idleUntil(() -> info(home, 1).contains("A"), 10000));
	}

	@Test
	public void withoutNetworkTheBarShowsAndARecreatedHomeFollowsTheNetwork() {
		Host.noNetwork();
		NewHomePageActivity home = home(plug);
		assertTrue(Host.idleUntil(() -> home.findViewById(R.id.layout_title_not_net).getVisibility() == View.VISIBLE, 3000));
		// The recreated home opens without a network and must notice Wi-Fi coming back.
		new Instrumentation().callActivityOnDestroy(home);
		NewHomePageActivity again = Host.launch(NewHomePageActivity.class, null);
		Host.wifi();
		assertTrue(Host.idleUntil(() -> again.findViewById(R.id.layout_title_not_net).getVisibility() == View.GONE, 3000));
	}

	/** The picture, download and upgrade threads may end after their screen is destroyed: their last message is dropped. */
	@Test
	public void aMessageAfterTheScreenIsDestroyedIsDropped() {
		Host.wifi();
		NewHomePageActivity home = home(plug);
		Host.exitStatus(() -> new Instrumentation().callActivityOnDestroy(home));
		// Both sendMessage forms run after the screen is destroyed; the test passes if neither
		// throws.
		home.sendMessage(MainApplication.UPDATE_BITMAP);
		home.sendMessage(0, MainApplication.UPDATE_BITMAP);
	}

	@Test
	public void backShowsTheExitDialogAndTheAppStays() {
		Host.wifi();
		// No sockets, so only the exit dialog is under test.
		NewHomePageActivity home = home();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets 300 ms pass so the dialog shows before it is read.
		Host.idleUntil(() -> false, 300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Exit", ((TextView) dialog.findViewById(R.id.EasyDialogTitleTV)).getText().toString());
		assertFalse(home.isFinishing());
	}
}
