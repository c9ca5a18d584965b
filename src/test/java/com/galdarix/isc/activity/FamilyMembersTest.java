/*
 * Drives the family members screen under Robolectric. Helper methods fill the devgroup and
 * ctrluser tables, log a phone in and open the screen from the home page, then read its list rows,
 * its dialogs and its toasts. Each test builds its own data, acts by clicking real view ids and
 * checks the rows, the toasts and what was written to the database or preferences. setUp calls
 * Host.wifi before each test and tearDown resets Host after it.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;

/** Family members from the home screen: the list, adding/editing/deleting a member, logging out. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest {

	/**
	 * Phone number of the family creator. Tests log in with it to get creator rights, or with
	 * 13900000001 to act as a plain member.
	 */
	static final String OWNER = "13812345678";

	@Before
	public void setUp() {
		Host.wifi();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	/** A family group "G1" created by creator, with members (name, phone) in the order given. */
	static void family(String creator, String... members) {
		SQLiteOperator db = SQLiteOperator.getInstance(Host.app());
		// One ContentValues holds the group row. Each member then gets a fresh one, so the
		// groupname and createuser columns are not carried into ctrluser rows.
		ContentValues cv = new ContentValues();
		cv.put("groupid", "G1");
		cv.put("groupname", "Home");
		cv.put("createuser", creator);
		db.insert("devgroup", cv);
		// members must hold an even count, read as pairs of name then phone. For example,
		// family(OWNER, "Anna", "13900000001") steps i through 0 only and inserts one ctrluser row
		// for Anna.
		for (int i = 0; i < members.length; i += 2) {
			cv = new ContentValues();
			cv.put("groupid", "G1");
			cv.put("username", members[i]);
			cv.put("tel", members[i + 1]);
			db.insert("ctrluser", cv);
		}
	}

	/** Logged in as phone, home screen, then the family members screen. */
	static HomeMemberActivity members(String phone) {
		((MainApplication) Host.app()).saveUserInfo(phone, "123456");
		// Launches the home screen and clicks its member button. Host.follow then yields the
		// activity that click started, and it is cast to the members screen.
		Activity home = Host.launch(NewHomePageActivity.class, null);
		home.findViewById(R.id.home_member).performClick();
		return (HomeMemberActivity) Host.follow();
	}

	static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.home_member_listView);
		// Measures and lays out the list at 480 by 2000 pixels before reading rows. Each row view
		// is built fresh with getView and turned into "name phone", so a row reads, for example,
		// "Ben 13900000002".
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.member_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.member_phone)).getText());
		}
		return rows;
	}

	static void confirm() {
		// Clicks the positive button of the newest dialog, then idles the main looper so that work
		// posted by the click has run before the test checks results.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.EasyDialogPositiveBtn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String toast() {
		// Idles the main looper first, so a toast posted by the last click is the one read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static void fill(Activity edit, String name, String phone) {
		((EditText) edit.findViewById(R.id.contact_edit_member_name)).setText(name);
		((EditText) edit.findViewById(R.id.contact_edit_member_phone)).setText(phone);
		// After both fields are typed, the form is submitted by clicking title_bar_btn_delete. The
		// add and edit tests then read a "saved" toast.
		edit.findViewById(R.id.title_bar_btn_delete).performClick();
	}

	@Test
	public void listShowsTheCreatorFirst() {
		// Rows are inserted in the order Anna, Owner, Ben, yet the expected list starts with the
		// creator Owner and keeps the others in insertion order. The logged-in phone 13900000001
		// gets "(this phone)" after its name.
		family(OWNER, "Anna", "13900000001", "Owner", OWNER, "Ben", "13900000002");
		HomeMemberActivity screen = members("13900000001");
		assertEquals("[Owner " + OWNER + ", Anna (this phone) 13900000001, Ben 13900000002]",
				rows(screen).toString());
	}

	/** With no family group on the phone yet, this phone's row has no delete icon; another member's has. */
	@Test
	public void withoutAGroupThisPhoneHasNoDeleteIcon() {
		// Only ctrluser rows are inserted, with no devgroup row. Names come from the last two
		// digits, so 13812345678 becomes M78 and 13900000001 becomes M01.
		for (String tel : new String[] { OWNER, "13900000001", "13900000002" }) {
			ContentValues cv = new ContentValues();
			cv.put("username", "M" + tel.substring(9));
			cv.put("tel", tel);
			SQLiteOperator.getInstance(Host.app()).insert("ctrluser", cv);
		}
		HomeMemberActivity screen = members("13900000001");
		assertNull(MainApplication.GROUP_ITEM);
		assertEquals("[M78 " + OWNER + ", M01 (this phone) 13900000001, M02 13900000002]", rows(screen).toString());
		ListView list = (ListView) screen.findViewById(R.id.home_member_listView);
		// Checks rows 1 and 2 only. Row 1 is this phone, so its delete icon is GONE; row 2 belongs
		// to another member, so it is VISIBLE. Row 0 is not checked.
		for (int i = 1; i < 3; i++) {
			assertEquals(i == 1 ? View.GONE : View.VISIBLE, list.getAdapter().getView(i, null, list)
					.findViewById(R.id.layout_calllog_item_viewdetailbtn).getVisibility());
		}
	}

	@Test
	public void creatorAddsEditsAndDeletesAMember() {
		family(OWNER, "Owner", OWNER);
		HomeMemberActivity screen = members(OWNER);
		// Logged in as the creator, the add button opens the member form titled "Add member".
		screen.findViewById(R.id.but_title_add_family).performClick();
		Activity add = Host.follow();
		assertEquals("Add member", ((TextView) add.findViewById(R.id.title_bar_text)).getText().toString());
		fill(add, "Cleo", "13900000003");
		assertEquals("Cleo saved", toast());
		assertTrue(add.isFinishing());
		assertFalse(((MainApplication) Host.app()).getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload"));
		// Back on the members screen, the new member appears after the creator's row.
		Host.back(screen);
		assertEquals("[Owner (this phone) " + OWNER + ", Cleo 13900000003]", rows(screen).toString());

		ListView list = (ListView) screen.findViewById(R.id.home_member_listView);
		// Position 1 is the row after the creator's, here Cleo. The edit form opens prefilled with
		// her phone.
		list.performItemClick(null, 1, 1);
		Activity edit = Host.follow();
		assertEquals("Edit member", ((TextView) edit.findViewById(R.id.title_bar_text)).getText().toString());
		assertEquals("13900000003", ((EditText) edit.findViewById(R.id.contact_edit_member_phone)).getText().toString());
		fill(edit, "Cleo B", "13900000004");
		assertEquals("Cleo B saved", toast());
		Host.back(screen);
		assertEquals("[Owner (this phone) " + OWNER + ", Cleo B 13900000004]", rows(screen).toString());

		list.performItemClick(null, 1, 1);
		Activity delete = Host.follow();
		// Deleting goes through the same form: its delete button asks for confirmation, and
		// confirm() accepts it.
		delete.findViewById(R.id.but_title_delete_edit_member).performClick();
		confirm();
		assertEquals("Cleo B deleted", toast());
		Host.back(screen);
		assertEquals("[Owner (this phone) " + OWNER + "]", rows(screen).toString());
		// Only the creator's ctrluser row is left in the database.
		assertEquals(1, SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).size());
	}

	/** Each refusal of the member form and of a member who is not the creator gives its toast. */
	@Test
	public void memberFormRefusals() {
		family(OWNER, "Owner", OWNER, "Anna", "13900000001");
		// Logged in as Anna, a plain member. Add and edit both refuse with a toast and start no
		// activity.
		HomeMemberActivity screen = members("13900000001");
		screen.findViewById(R.id.but_title_add_family).performClick();
		assertEquals("Only the family creator can add members", toast());
		((ListView) screen.findViewById(R.id.home_member_listView)).performItemClick(null, 1, 1);
		assertEquals("Only the family creator can edit members", toast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// After Host.reset, the rows inserted above are still used: the creator logs in on the
		// same family, and the final count of 2 is Owner and Anna.
		Host.reset();

		screen = members(OWNER);
		screen.findViewById(R.id.but_title_add_family).performClick();
		Activity add = Host.follow();
		// Refusals come in this order: a name of one space counts as empty, then an empty phone,
		// then a five-digit phone, then Anna's existing number. Each keeps the form open and adds
		// no row.
		fill(add, " ", "13900000009");
		assertEquals("Please enter a name", toast());
		fill(add, "Dan", "");
		assertEquals("Please enter a phone number", toast());
		fill(add, "Dan", "12345");
		assertEquals("Please enter a valid phone number", toast());
		fill(add, "Dan", "13900000001");
		assertEquals("This phone number is already in the family", toast());
		assertFalse(add.isFinishing());
		assertEquals(2, SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).size());
	}

	@Test
	public void logoutClearsLoginTasksAndDataThenOpensLogin() {
		family(OWNER, "Owner", OWNER);
		HomeMemberActivity screen = members(OWNER);
		// Logout asks first. Confirming opens the login screen and empties the saved phone, the
		// static fields and both the member and group tables.
		screen.findViewById(R.id.but_bottom_logout_family).performClick();
		confirm();
		assertTrue(Host.follow() instanceof LoginActivity);
		assertNull(((MainApplication) Host.app()).getSharedPreferences("LOGIN", "phoneNum"));
		assertNull(MainApplication.PHONE);
		assertNull(MainApplication.TASK_FOR_NET);
		assertNull(MainApplication.GROUP_ITEM);
		assertTrue(SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).isEmpty());
		assertTrue(SQLiteOperator.getInstance(Host.app()).getDevGroupItems(null, false).isEmpty());
	}
}
