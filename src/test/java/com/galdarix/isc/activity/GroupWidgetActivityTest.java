package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;

import stubs.Plug;

/** The device detail screen: its state tab, deleting the device, renaming it, leaving it. */
@RunWith(RobolectricTestRunner.class)
public class GroupWidgetActivityTest {

	/**
	 * Set by detail(). Tests change relay or voltage on it to alter what the device reports.
	 */
	Plug plug;

	@After
	public void tearDown() {
		Plug.stopAll();
		Host.reset();
	}

	/** The home screen with one socket in a family created by creator, then the socket's row. */
	GroupWidgetActivity detail(String creator) throws Exception {
		// The plug starts with its relay on, so the switch on the state tab turns it off.
		plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 1234.5).start();
		plug.relay = true;
		// creator becomes MainApplication.PHONE and names the default group "G" plus that number.
		// Passing a number other than NewHomePageActivityTest.PHONE gives the refusal case in
		// anotherMemberGetsTheToastAndTheDeviceStays.
		MainApplication.PHONE = creator;
		SQLiteOperator.getInstance(Host.app()).insertDefaultData("G" + creator);
		Host.wifi();
		NewHomePageActivity home = NewHomePageActivityTest.home(plug);
		// Waits up to 15 s for the home screen's info text to contain "A" before clicking the
		// first device row.
		assertTrue(Host.idleUntil(() -> NewHomePageActivityTest.info(home).contains("A"), 15000));
		NewHomePageActivityTest.row(home, 0).findViewById(R.id.lin_device_new1).performClick();
		Host.allowLocalActivities();
		return (GroupWidgetActivity) Host.follow();
	}

	static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void stateTabShowsTheReadingsSwitchesAndTheRefreshReadsAgain() throws Exception {
		GroupWidgetActivity detail = detail(NewHomePageActivityTest.PHONE);
		Activity state = Host.child(detail, "stateInfo");
		// The plug was given 100f, shown here as 100.0. The address line shows the local IP the
		// plug was started on.
		assertEquals("100.0", text(state, R.id.text_device_information_power_value));
		assertEquals("50.0", text(state, R.id.text_device_information_frequency_value));
		assertEquals("1.23", text(state, R.id.text_device_electric_quantity_value));
		assertEquals("220", text(state, R.id.text_voltaget));
		assertEquals("0.45", text(state, R.id.text_electricity));
		assertEquals("Local: 127.0.0.2", text(state, R.id.text_device_url_name_value));

		// Switching off must reach the plug and unselect the button within 5 s.
		state.findViewById(R.id.button_switch).performClick();
		assertTrue(Host.idleUntil(() -> !plug.relay && !state.findViewById(R.id.button_switch).isSelected(), 5000));

		plug.voltage = 230f;
		// title_bar_imgbtn_delete acts as refresh here. After the plug's voltage becomes 230, the
		// tab must show it, and the current then reads 0.00.
		detail.findViewById(R.id.title_bar_imgbtn_delete).performClick();
		assertTrue(Host.idleUntil(() -> text(state, R.id.text_voltaget).equals("230"), 5000));
		assertEquals("0.00", text(state, R.id.text_electricity));
	}

	@Test
	public void stateTabOpensWithADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale becomes German and is restored in finally, so later tests keep their
		// locale. The current 0.45 must then show as 0,45.
		Locale.setDefault(Locale.GERMANY);
		try {
			GroupWidgetActivity detail = detail(NewHomePageActivityTest.PHONE);
			assertEquals("0,45", text(Host.child(detail, "stateInfo"), R.id.text_electricity));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void leavingEndsThePages() throws Exception {
		GroupWidgetActivity detail = detail(NewHomePageActivityTest.PHONE);
		Activity state = Host.child(detail, "stateInfo");
		detail.findViewById(R.id.title_bar_btn_back).performClick();
		// Destroy is driven explicitly after the back click. The state tab's child activity must
		// be destroyed along with its parent.
		new Instrumentation().callActivityOnDestroy(detail);
		assertTrue(state.isDestroyed());
	}

	@Test
	public void theCreatorDeletesTheDevice() throws Exception {
		GroupWidgetActivity detail = detail(NewHomePageActivityTest.PHONE);
		// For the creator, radio_button4 asks for confirmation. Confirming finishes the screen and
		// empties getDeviceInfo(true).
		detail.findViewById(R.id.radio_button4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.EasyDialogPositiveBtn).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(0, ((MainApplication) Host.app()).getDeviceInfo(true).size());
	}

	@Test
	public void anotherMemberGetsTheToastAndTheDeviceStays() throws Exception {
		GroupWidgetActivity detail = detail("13900000000");
		// For a non-creator, the same button gives the device_delete_no_authority toast, and the
		// screen and the device both stay.
		detail.findViewById(R.id.radio_button4).performClick();
		assertEquals(detail.getString(R.string.device_delete_no_authority), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		assertEquals(1, ((MainApplication) Host.app()).getDeviceInfo(true).size());
	}

	@Test
	public void aNameTypedInTheInfoTabIsSavedOnBack() throws Exception {
		GroupWidgetActivity detail = detail(NewHomePageActivityTest.PHONE);
		// radio_button2 shows the deviceInfo tab. The typed name is saved by the back button
		// alone.
		detail.findViewById(R.id.radio_button2).performClick();
		((EditText) Host.child(detail, "deviceInfo").findViewById(R.id.device_name_edit)).setText("Desk lamp");
		detail.findViewById(R.id.title_bar_btn_back).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("Desk lamp", ((MainApplication) Host.app()).getDeviceInfo(true).get(0).getDevName());
	}
}
