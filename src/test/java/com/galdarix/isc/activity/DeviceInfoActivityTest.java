package com.galdarix.isc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import stubs.Plug;

/** The device info tab: details, photo, power-loss memory, firmware version and upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

	Plug plug;

	@Before
	public void setUp() throws Exception {
		plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 0).start();
		Host.allowLocalActivities();
	}

	@After
	public void tearDown() {
		Plug.stopAll();
		Host.reset();
	}

	/** Home with the sockets in the family, then the detail screen of the first one on its info tab. */
	static DeviceInfoActivity openInfoTab(Plug... plugs) {
		NewHomePageActivity home = NewHomePageActivityTest.home(plugs);
		assertTrue(Host.idleUntil(() -> NewHomePageActivityTest.row(home, 0) != null, 5000));
		NewHomePageActivityTest.row(home, 0).findViewById(R.id.lin_device_new1).performClick();
		GroupWidgetActivity detail = (GroupWidgetActivity) Host.follow();
		detail.findViewById(R.id.radio_button2).performClick();
		for (Activity a : MainApplication.ACTIVITY_LIST) {
			if (a instanceof DeviceInfoActivity) {
				return (DeviceInfoActivity) a;
			}
		}
		throw new AssertionError("no info tab");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void memoryIsReadOnOpeningAndToggledAfterConfirmation() {
		plug.remember = true;
		Host.wifi();
		DeviceInfoActivity info = openInfoTab(plug);
		View button = info.findViewById(R.id.device_state_img);
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE, 15000));
		assertEquals("On", text(info, R.id.device_state));
		assertTrue(button.isSelected());
		button.performClick();
		assertEquals("Turn power-off memory off?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_message_2)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.EasyDialogPositiveBtn).performClick();
		assertTrue(Host.idleUntil(() -> !button.isSelected(), 10000));
		assertEquals("Off", text(info, R.id.device_state));
		assertFalse(plug.remember);
	}

	/**
	 * Opened on mobile data, so the version is first read once the LAN is there: the tab offers the upgrade before
	 * the home screen's own check (BaseActivity.checkDeviceVersionOtaUpdate) could have run it.
	 */
	@Test
	public void olderFirmwareIsOfferedAndUpgradedOnWifiOnly() {
		plug.version = new byte[] { 1, 2, 9, 3 };
		Host.mobile();
		DeviceInfoActivity info = openInfoTab(plug);
		View button = info.findViewById(R.id.device_version_img);
		Host.wifi();
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE, 15000));
		assertEquals("v1.2.9.3", text(info, R.id.device_version));
		Host.mobile();
		assertTrue(Host.idleUntil(() -> MainApplication.NET_TYPE == 2, 5000));
		button.performClick();
		Host.idleUntil(() -> false, 100);
		assertEquals("Firmware update needs a Wi-Fi connection", ShadowToast.getTextOfLatestToast());
		Host.wifi();
		assertTrue(Host.idleUntil(() -> MainApplication.NET_TYPE == 1, 5000));
		button.performClick();
		assertTrue(Host.idleUntil(() -> button.getVisibility() == View.GONE, 10000));
		assertEquals("Firmware updated", ShadowToast.getTextOfLatestToast());
		assertEquals("v1.2.10.3", text(info, R.id.device_version));
		assertArrayEquals(new byte[] { 1, 2, 10, 3 }, plug.version);
	}
}
