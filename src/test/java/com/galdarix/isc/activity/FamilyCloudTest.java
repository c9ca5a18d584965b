/*
 * Tests of the family data shared with the cloud. setUp starts an empty cloud on Wi-Fi; family()
 * gives it a group made by OWNER with Ann as a member. home(phone) stores that phone's login with
 * a code from the cloud, launches home directly and waits until the family data is checked and a
 * group is loaded. The tests check that a member added on the phone reaches the cloud and comes
 * back after logout and login. They also check that a group made offline takes the cloud's id in
 * every table, and that Ann may leave the family but its creator may not.
 */
package com.galdarix.isc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.host.Host;
import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteOperator;

import stubs.Cloud;

/** The family data with the cloud: uploading a change, a group made on the phone, leaving the family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyCloudTest {

	/**
	 * This test shares its owner with FamilyMembersTest, whose helpers fill and read the members
	 * screen.
	 */
	static final String OWNER = FamilyMembersTest.OWNER;
	static final String ANN = "13900000001";
	/**
	 * A family's group id is "G" followed by its creator's phone.
	 */
	static final String GROUP = "G" + OWNER;
	private Cloud cloud;

	@Before
	public void setUp() throws IOException {
		cloud = new Cloud();
		Host.wifi();
	}

	@After
	public void tearDown() {
		Host.reset();
		cloud.close();
	}

	private static MainApplication app() {
		return (MainApplication) Host.app();
	}

	/** The cloud's family: OWNER created it, Ann is a member. */
	private void family() {
		cloud.group(GROUP, "Home", OWNER);
		cloud.member(GROUP, "Me", OWNER);
		cloud.member(GROUP, "Ann", ANN);
	}

	/** Logged in as phone with the cloud's code: home, once the family data is checked (and downloaded). */
	private Activity home(String phone) {
		app().saveUserInfo(phone, cloud.issueCode(phone));
		Activity home = Host.launch(NewHomePageActivity.class, null);
		// Both the download flag and a loaded group are needed before screens that use the family
		// can open; the wait is up to 30 s.
		assertTrue(Host.idleUntil(() -> MainApplication.IS_DOWNLOAD_SUCCESS && MainApplication.GROUP_ITEM != null, 30000));
		return home;
	}

	private static HomeMemberActivity members(Activity home) {
		home.findViewById(R.id.home_member).performClick();
		return (HomeMemberActivity) Host.follow();
	}

	/**
	 * The list holds the group ids of the first group row, the first device row and every member
	 * row, so that one list can show they all match.
	 */
	private static List<String> tables() {
		SQLiteOperator db = SQLiteOperator.getInstance(Host.app());
		List<String> ids = new java.util.ArrayList<>();
		ids.add(db.getDevGroupItems(null, false).get(0).getGroupId());
		ids.add(db.getDevItems(null, false).get(0).getGroupId());
		for (CtrlUser user : db.getCtrlUser(null, false)) {
			ids.add(user.getGroupId());
		}
		return ids;
	}

	@Test
	public void addedMemberIsUploadedAndDownloadedAgain() {
		family();
		Activity home = home(OWNER);
		HomeMemberActivity screen = members(home);
		screen.findViewById(R.id.but_title_add_family).performClick();
		// The member is added on its own screen, then the test returns through members to home,
		// where the change is uploaded.
		FamilyMembersTest.fill(Host.follow(), "Cleo", "13900000003");
		Host.back(screen);
		screen.findViewById(R.id.title_bar_btn_back).performClick();
		Host.back(home);
		// The cloud lists members as "name phone"; the wait allows up to 30 s for the upload.
		assertTrue(Host.idleUntil(() -> cloud.members(GROUP).contains("Cleo 13900000003"), 30000));
		assertEquals(3, cloud.members(GROUP).size());

		// log out (which wipes the phone's data), log in again: the download brings the same members
		screen = members(home);
		screen.findViewById(R.id.but_bottom_logout_family).performClick();
		FamilyMembersTest.confirm();
		Activity login = Host.follow();
		// Logging out has emptied the phone's member table, so the members seen later can only
		// come from the download.
		assertTrue(SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).isEmpty());
		LoginActivityTest.connected();
		LoginActivityTest.type(login, OWNER, cloud.code(OWNER));
		login.findViewById(R.id.but_Login).performClick();
		home = Host.waitForNext(10000);
		assertTrue(Host.idleUntil(() -> MainApplication.GROUP_ITEM != null
				&& app().getCtrlUserInfo(false).size() == 3, 30000));
		// The phone's own entry is labelled "(this phone)", followed by the members in the order
		// shown.
		assertEquals("[Me (this phone) " + OWNER + ", Ann " + ANN + ", Cleo 13900000003]",
				FamilyMembersTest.rows(members(home)).toString());
	}

	@Test
	public void groupMadeOnThePhoneGetsTheCloudsIdInAllTables() {
		// The phone number is set before the local default data is inserted for the local group
		// id.
		MainApplication.PHONE = OWNER;
		SQLiteOperator db = SQLiteOperator.getInstance(Host.app());
		db.insertDefaultData("LOCAL0000000001");
		ContentValues cv = new ContentValues();
		cv.put("groupid", "LOCAL0000000001");
		cv.put("devsn", "0001ACCF23123456");
		cv.put("devpasswd", "123456");
		cv.put("devtype", "01");
		cv.put("devname", "Lamp");
		db.insert("devlist", cv);
		// Marking the data as not uploaded makes home upload the local group when it opens.
		app().saveIsUpload(false);
		home(OWNER);
		// The group loaded on the phone takes the cloud's id once the upload is answered.
		assertTrue(Host.idleUntil(() -> GROUP.equals(MainApplication.GROUP_ITEM.getGroupId()), 30000));
		// Three entries: the group row, the device row and one member row, all now with the
		// cloud's id.
		assertEquals(List.of(GROUP, GROUP, GROUP), tables());
		assertEquals(List.of("创建者 " + OWNER), cloud.members(GROUP));
		// After the upload the flag is set again.
		assertTrue(app().getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload"));
	}

	@Test
	public void memberLeavesTheFamily() {
		family();
		HomeMemberActivity screen = members(home(ANN));
		screen.findViewById(R.id.title_bar_btn_delete).performClick();
		FamilyMembersTest.confirm();
		// The screen closes once the cloud has accepted the leave; the wait is up to 15 s.
		assertTrue(Host.idleUntil(screen::isFinishing, 15000));
		assertEquals("You have left the family", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Me " + OWNER), cloud.members(GROUP));
		// Leaving clears the current group and empties the member and group tables on the phone.
		assertNull(MainApplication.GROUP_ITEM);
		assertTrue(SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).isEmpty());
		assertTrue(SQLiteOperator.getInstance(Host.app()).getDevGroupItems(null, false).isEmpty());
	}

	@Test
	public void creatorIsRefusedWithTheCloudsReason() {
		family();
		HomeMemberActivity screen = members(home(OWNER));
		screen.findViewById(R.id.title_bar_btn_delete).performClick();
		FamilyMembersTest.confirm();
		// The cloud's reason is shown as the toast text, unchanged.
		assertTrue(Host.idleUntil(() -> "THE CREATOR CANNOT LEAVE THE FAMILY".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// After the refusal the screen stays open, and the cloud and the phone still hold both
		// members.
		assertFalse(screen.isFinishing());
		assertEquals(2, cloud.members(GROUP).size());
		assertEquals(2, SQLiteOperator.getInstance(Host.app()).getCtrlUser(null, false).size());
	}
}
