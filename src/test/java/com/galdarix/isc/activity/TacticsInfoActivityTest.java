/*
 * Drives a socket's timer tab from the home screen against a simulated socket (Plug) and, in some
 * tests, a simulated cloud (Cloud). Each test starts one socket holding TWO_RULES, and open()
 * walks home, the detail screen and its third tab until the rules are read. The tests then act on
 * rows, the editor or the device drawer and check both the listed rows and the bytes the socket
 * holds. The open home screen is cached in a field, so a second open() in the same test re-enters
 * through it and reads the rules again.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import stubs.Cloud;
import stubs.Plug;

/** The timer tab of a socket's detail screen: reading its rules, switching, editing, saving and copying them. */
@RunWith(RobolectricTestRunner.class)
public class TacticsInfoActivityTest {

	/** 08:30-17:05 on Monday and Sunday, on; an unset start to 22:00 once, off. */
	static final byte[] TWO_RULES = { 0x01, 4, 12, 1, (byte) 0xAA, (byte) 0x82, 8, 30, (byte) 0xAA, 0x55, (byte) 0x82,
			17, 5, (byte) 0xAA, (byte) 0xAA, 0x01, (byte) 0xFF, (byte) 0xFF, 0x55, 0x55, 0x01, 22, 0, 0x55 };

	static final String PHONE = "13812345678";
	Plug plug;
	Cloud cloud;
	NewHomePageActivity home;
	GroupWidgetActivity group;

	@Before
	public void setUp() throws Exception {
		Host.allowLocalActivities();
		plug = new Plug("AC:CF:23:00:00:01", "127.0.0.2", 100f, 0).start();
		// The socket gets a copy, so whatever a test stores into plug.tactics never alters
		// TWO_RULES, which several assertions use as the unchanged reference.
		plug.tactics = TWO_RULES.clone();
	}

	@After
	public void tearDown() {
		// Runs after every test. The cloud is only closed when family() created one, since
		// LAN-only tests leave it null.
		Plug.stopAll();
		Host.reset();
		if (cloud != null) {
			cloud.close();
		}
	}

	/** The user's family in the cloud with these sockets, each attached to the cloud's relay; a stored login. */
	void family(Plug... plugs) throws IOException {
		cloud = NewHomePageActivityTest.cloudLogin();
		for (Plug p : plugs) {
			// Each socket is listed in the family "G" + PHONE under the name "Plug " plus its IP.
			// Its frames from the relay go to that socket's own handler.
			cloud.socket("G" + PHONE, p.devSn(), "Plug " + p.ip);
			cloud.attach(p.devSn(), p::handle);
		}
	}

	/**
	 * From home, opens the first socket's detail screen on its timer tab and waits until the rules are read. Without
	 * a cloud the home screen knows the socket from a stored login and reaches it over the LAN.
	 */
	TacticsInfoActivity open() {
		// Only the first call builds the home screen. Later calls bring the same one back to the
		// top, so a test can reopen the tab after the detail screen has closed.
		if (home == null) {
			if (cloud == null) {
				home = NewHomePageActivityTest.home(plug);
				assertTrue(Host.idleUntil(() -> NewHomePageActivityTest.info(home).contains("A"), 15000));
			} else {
				home = NewHomePageActivityTest.start();
				// Through the cloud, the row alone is not enough: the download flag must be set as
				// well before the socket is clicked.
				assertTrue(Host.idleUntil(
						() -> NewHomePageActivityTest.row(home, 0) != null && MainApplication.IS_DOWNLOAD_SUCCESS, 20000));
			}
		}
		Host.onTop(home);
		NewHomePageActivityTest.row(home, 0).findViewById(R.id.lin_device_new1).performClick();
		// The click is expected to start the detail screen. radio_button3 then selects the timer
		// tab, whose embedded activity is looked up by the key "tacticsInfo".
		group = (GroupWidgetActivity) Host.follow();
		group.findViewById(R.id.radio_button3).performClick();
		TacticsInfoActivity tab = Host.child(group, "tacticsInfo");
		// The tab hides its waiting title once the read finishes, so its becoming GONE is taken as
		// the end of reading. A timeout fails the test.
		assertTrue(Host.idleUntil(() -> tab.findViewById(R.id.tactics_wait_title).getVisibility() == View.GONE,
				15000));
		return tab;
	}

	static View row(TacticsInfoActivity tab, int position) {
		// Only rows that are laid out exist as children, so positions count from the first visible
		// row.
		return ((ListView) tab.findViewById(R.id.tactics_listview)).getChildAt(position);
	}

	/** Answers yes in the dialog shown last. */
	static void yes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.EasyDialogPositiveBtn).performClick();
	}

	/** Sets a time through its picker. */
	static void pick(TacticsEditActivity edit, int field, int hour, int minute) {
		edit.findViewById(field).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set in the dialog and confirmed with its positive button, so it reaches the
		// editor through the same listener a user's pick would.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Ticks or unticks a weekday, 1..7 being Monday..Sunday. */
	static void day(TacticsEditActivity edit, int day) {
		// The weekday grid is the view with id 1. A day's cell sits at index day - 1, which is
		// passed as both position and id; clicking the cell again unticks it.
		GridView days = (GridView) edit.findViewById(1);
		days.performItemClick(days.getChildAt(day - 1), day - 1, day - 1);
	}

	/** Opens the listed rule in the editor; -1 opens the editor for a new rule. */
	TacticsEditActivity edit(TacticsInfoActivity tab, int position) {
		// The group screen is brought to the top first because earlier steps may have left the
		// editor or home screen in front.
		Host.onTop(group);
		// The condition never holds, so this simply idles the full 100 ms and lets pending UI work
		// finish before the click.
		Host.idleUntil(() -> false, 100);
		if (position < 0) {
			tab.findViewById(R.id.img_time_task_add).performClick();
		} else {
			ListView list = (ListView) tab.findViewById(R.id.tactics_listview);
			list.performItemClick(row(tab, position), position, position);
		}
		return (TacticsEditActivity) Host.follow();
	}

	/** The records of a stored rule block, without its date. */
	static byte[] records(byte[] block) {
		// The result is two bytes shorter than the block. The first two bytes are skipped and the
		// next two zeroed, so blocks differing only there compare equal.
		byte[] r = Arrays.copyOfRange(block, 2, block.length);
		r[0] = r[1] = 0;
		return r;
	}

	/** Each listed rule: its times, its days and whether its button shows it on. */
	static List<String> rules(TacticsInfoActivity tab) {
		// Idles the full 100 ms first, so the list has laid out its latest data before the rows
		// are read.
		Host.idleUntil(() -> false, 100);
		ListView list = (ListView) tab.findViewById(R.id.tactics_listview);
		List<String> rules = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rules.add(((TextView) row.findViewById(R.id.time_task_start_end_time)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.time_task_rule)).getText() + " | "
					+ (row.findViewById(R.id.but_timing_click).isSelected() ? "on" : "off"));
		}
		return rules;
	}

	@Test
	public void openingTheTabReadsAndListsTheRules() {
		Host.wifi();
		TacticsInfoActivity tab = open();
		assertEquals("[On 08:30    Off 17:05 | Repeat: 周一,周日 | on, On --:--    Off 22:00 | Once | off]",
				rules(tab).toString());
	}

	@Test
	public void theRowButtonSwitchesARuleAndMarksItForSaving() {
		Host.wifi();
		TacticsInfoActivity tab = open();
		row(tab, 1).findViewById(R.id.but_timing_click).performClick();
		// Switching a row only changes what the app holds. It marks the rules for saving and
		// relabels the group's back button, while the socket still holds TWO_RULES.
		assertTrue(rules(tab).get(1).endsWith("| on"));
		assertTrue(MainApplication.TACTICS_UPDATE);
		assertEquals(group.getString(R.string.title_button_back_and_save_family),
				((TextView) group.findViewById(R.id.title_bar_btn_back)).getText().toString());
		assertArrayEquals(TWO_RULES, plug.tactics);
	}

	@Test
	public void addEditAndDeleteARule() {
		Host.wifi();
		TacticsInfoActivity tab = open();
		TacticsEditActivity edit = edit(tab, -1);
		pick(edit, R.id.tactics_edit_start_time, 6, 45);
		pick(edit, R.id.tactics_edit_end_time, 7, 5);
		// Saturday and Sunday are ticked; the new rule appears third, after the two read from the
		// socket, and starts off.
		day(edit, 6);
		day(edit, 7);
		edit.findViewById(R.id.title_bar_btn_back).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("On 06:45    Off 07:05 | Repeat: 周六, 周日 | off", rules(tab).get(2));

		edit = edit(tab, 0);
		assertEquals(edit.getString(R.string.title_edit_strategy),
				((TextView) edit.findViewById(R.id.title_bar_text)).getText().toString());
		pick(edit, R.id.tactics_edit_end_time, 18, 0);
		// The first rule had Monday and Sunday; ticking Sunday again removes it, leaving Monday.
		day(edit, 7);
		edit.findViewById(R.id.title_bar_btn_back).performClick();
		assertEquals("On 08:30    Off 18:00 | Repeat: 周一 | on", rules(tab).get(0));

		edit = edit(tab, 1);
		// Deleting the once-only rule leaves the edited first rule and the new one. The socket
		// still holds TWO_RULES, since nothing has been saved.
		edit.findViewById(R.id.title_bar_imgbtn_delete).performClick();
		yes();
		assertTrue(edit.isFinishing());
		assertEquals("[On 08:30    Off 18:00 | Repeat: 周一 | on, On 06:45    Off 07:05 | Repeat: 周六, 周日 | off]",
				rules(tab).toString());
		assertTrue(MainApplication.TACTICS_UPDATE);
		assertArrayEquals(TWO_RULES, plug.tactics);
	}

	@Test
	public void savingThroughTheCloudSendsTheRulesOrClearsThemAndReadingAgainGivesThem() throws IOException {
		family(plug);
		// Host.mobile() presumably makes the tab reach the socket through the cloud rather than
		// the LAN.
		Host.mobile();
		TacticsInfoActivity tab = open();
		row(tab, 1).findViewById(R.id.but_timing_click).performClick();
		group.findViewById(R.id.title_bar_btn_back).performClick();
		assertEquals(group.getString(R.string.progressDialog_save_tactics_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_message_2)).getText());
		yes();
		// The expected toast is built from the socket's ID in upper case.
		String saved = "Device " + plug.devSn().toUpperCase() + ": scenes saved";
		assertTrue(Host.idleUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(group.isFinishing());
		// the closing tab may still lay out the rules it shows
		tab.findViewById(R.id.tactics_listview).requestLayout();
		assertEquals(2, rules(tab).size());
		byte[] stored = TWO_RULES.clone();
		// Switching the second rule on and saving changes the stored block only at these two
		// positions.
		stored[18] = stored[23] = (byte) 0xAA;
		assertArrayEquals(records(stored), records(plug.tactics));

		// Reopening reads the rules back from the socket, so the second rule now shows on.
		tab = open();
		assertEquals("[On 08:30    Off 17:05 | Repeat: 周一,周日 | on, On --:--    Off 22:00 | Once | on]",
				rules(tab).toString());

		// with no rules left, leaving the tab sends the clear frame
		for (int i = 0; i < 2; i++) {
			edit(tab, 0).findViewById(R.id.title_bar_imgbtn_delete).performClick();
			yes();
		}
		// The earlier save left a toast with the same text, so clearing it makes the wait below
		// see only the new one.
		ShadowToast.reset();
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		yes();
		assertTrue(Host.idleUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// With no rules the socket holds a four-byte block whose second byte is zero, and reading
		// again lists nothing.
		assertEquals(4, plug.tactics.length);
		assertEquals(0, plug.tactics[1]);
		tab = open();
		assertEquals(0, rules(tab).size());
	}

	@Test
	public void rulesAreCopiedToACheckedSocketFromTheDrawer() throws Exception {
		Plug other = new Plug("AC:CF:23:00:00:02", "127.0.0.3", 100f, 0).start();
		family(plug, other);
		Host.wifi();
		TacticsInfoActivity tab = open();
		((SlidingDrawer) tab.findViewById(R.id.slidingdrawer)).open();
		GridView devices = (GridView) tab.findViewById(R.id.device_gridview);
		// The drawer's grid fills asynchronously; both family sockets must appear within 2 s.
		assertTrue(Host.idleUntil(() -> devices.getChildCount() == 2, 2000));
		// The socket being viewed gets no check box.
		assertEquals(View.GONE, devices.getChildAt(0).findViewById(R.id.tactics_device_check).getVisibility());
		View check = devices.getChildAt(1).findViewById(R.id.tactics_device_check);
		// The other socket starts checked, and clicking it asks for confirmation before copying.
		assertTrue(check.isSelected());
		check.performClick();
		assertEquals(tab.getString(R.string.string_tactics_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_message_2)).getText());
		yes();
		// The check is cleared once the copy finishes. The other socket then holds the same
		// records as TWO_RULES, ignoring the date bytes.
		assertTrue(Host.idleUntil(
				() -> !devices.getChildAt(1).findViewById(R.id.tactics_device_check).isSelected(), 10000));
		assertArrayEquals(records(TWO_RULES), records(other.tactics));
	}

	@Test
	public void backWithUnsavedRulesShowsTheSaveDialogAndWaits() {
		Host.wifi();
		TacticsInfoActivity tab = open();
		row(tab, 0).findViewById(R.id.but_timing_click).performClick();
		tab.findViewById(R.id.tactics_listview).requestFocus();
		// Back goes to the group screen, which hosts the tab. The rules were switched but not
		// saved, so a dialog with the save title appears.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(tab.getString(R.string.progressDialog_save_tactics_title),
				((TextView) dialog.findViewById(R.id.EasyDialogTitleTV)).getText());
		// After a full second with the dialog unanswered, neither screen has closed and nothing
		// has been sent to the socket.
		Host.idleUntil(() -> false, 1000);
		assertFalse(tab.isFinishing());
		assertFalse(group.isFinishing());
		assertArrayEquals(TWO_RULES, plug.tactics);
	}
}
