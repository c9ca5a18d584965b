/*
 * Checks the FE request frames MainApplication builds for the code request, login, family-group
 * check, download continuation and heartbeat. It also checks how 0x42 download replies end up in
 * the SQLite tables, in the caches and in the next group fingerprint. Most frame checks go through
 * request(), which asserts the shared head, length, order, phone and server-ID blocks and hands
 * back the text part for comparison. Every test reads and writes static fields of MainApplication
 * and CacheUtil, so setUp sets the phone and tearDown resets the host after each one.
 */
package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.GroupItem;
import com.galdarix.host.Host;

import stubs.Cloud;

/** The frames the login and the family-data download rest on, and how the download rows are parsed and stored. */
@RunWith(RobolectricTestRunner.class)
public class LoginDownloadRulesTest {

	private static final String PHONE = "13812345678";
	/**
	 * The 11-digit phone gets a leading 0 to make 12 digits, packed two per byte into the last 6
	 * of 8 bytes, so the block opens with two zero bytes.
	 */
	private static final byte[] PHONE_BCD = { 0, 0, 0x01, 0x38, 0x12, 0x34, 0x56, 0x78 };
	private MainApplication app;

	@Before
	public void setUp() {
		app = (MainApplication) Host.app();
		// The packagers take the phone block from this static field, not from the text they are
		// given; one test sets it to null, so it is set again before each test.
		MainApplication.PHONE = PHONE;
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private static byte[] range(byte[] frame, int from, int to) {
		return Arrays.copyOfRange(frame, from, to);
	}

	/** Checks head, length, order, phone block and server ID; returns the bytes after [22] up to the final 16. */
	private static byte[] request(byte[] frame, char order, byte[] phone) {
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x69 }, range(frame, 0, 4));
		// The length byte counts from the order at [6] to before the final 0x16: the frame size
		// less 4 head bytes, 2 length bytes and the final byte, so a 40-byte frame holds 33.
		assertEquals(frame.length - 7, frame[4] & 0xFF);
		// The high length byte must be zero, so every request checked here stays under 263 bytes.
		assertEquals(0, frame[5]);
		assertEquals(order, (char) frame[6]);
		assertArrayEquals(phone, range(frame, 7, 15));
		// Requests to the cloud carry the app's server ID at [15..22]; the heartbeat has no such
		// block and is checked by hand in its own test.
		assertArrayEquals(MainApplication.SERVER_ID, range(frame, 15, 23));
		assertEquals(0x16, frame[frame.length - 1]);
		return range(frame, 23, frame.length - 1);
	}

	private static String text(byte[] bytes) {
		// Texts are read as gb2312, the charset Cloud uses on both sides; the ASCII texts here
		// decode the same as in plain ASCII.
		return new String(bytes, Cloud.TEXT);
	}

	@Test
	public void codeAndLoginTextsFollowThePhoneOfTheStaticFieldAndFourZeros() {
		// The login text is phone|code|ANDROID|imei; the packager appends four zero bytes and
		// text() keeps them, hence the \0s in the expected string.
		byte[] login = request(app.convertRequestPackager((byte) '?', PHONE + "|123456|ANDROID|imei", null), '?', PHONE_BCD);
		assertEquals(PHONE + "|123456|ANDROID|imei\0\0\0\0", text(login));
		// before the first login the static phone is unset: the typed phone is in the text only
		MainApplication.PHONE = null;
		// With the static phone null the phone block is eight zero bytes, even though the text
		// names the phone.
		byte[] code = request(app.convertRequestPackager((byte) '=', PHONE + "|ANDROID|imei", null), '=', new byte[8]);
		assertEquals(PHONE + "|ANDROID|imei\0\0\0\0", text(code));
	}

	@Test
	public void checkGroupContinueAndHeartbeatFrames() {
		// The group check goes out with order 'A' and, unlike the login text, carries no trailing
		// zero bytes.
		assertEquals("Oper|CheckGroup|" + PHONE,
				text(request(app.convertRequestPackager(MainApplication.CHECK_GROUP_ORDER[0], PHONE, null), 'A', PHONE_BCD)));
		// 0x41 is 'A'; "Cont|n" asks for the n-th download row.
		assertEquals("Cont|12", text(request(app.convertDownloadPackager((byte) 0x41, "12"), 'A', PHONE_BCD)));
		byte[] heart = app.convertHeartPackager(MainApplication.HEART_ORDER[0]);
		// A heartbeat is 20 bytes: 4 head, 2 length, order 1, the 8-byte phone, 4 zero bytes where
		// requests carry the server ID, and the final 0x16; its length byte is 20 - 7 = 13.
		assertEquals(20, heart.length);
		assertEquals(13, heart[4]);
		assertEquals(1, heart[6]);
		assertArrayEquals(PHONE_BCD, range(heart, 7, 15));
		assertArrayEquals(new byte[4], range(heart, 15, 19));
		assertEquals(0x16, heart[19]);
	}

	@Test
	public void downloadRowsAreStoredAndMakeTheNextFingerprint() {
		// no group yet: the local group ID alone, XORed in blocks "LOCA" "L000" "0000" "001\0"
		assertEquals("Oper|DownloadGroup|" + PHONE + "|LOCAL0000000001|007F7241",
				text(request(app.convertRequestPackager((byte) 0x41, PHONE, null), 'A', PHONE_BCD)));

		// Rows come as 0x42 replies in the order devgroup, ctrluser, devlist; each parsed and
		// stored row makes the resolver return true.
		assertTrue(app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|devgroup|'GRP1','Home','2024-01-02 03:04:05','" + PHONE + "',''")));
		assertTrue(app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|ctrluser|'GRP1','Me','13','2024-01-02 03:04:05',''")));
		assertTrue(app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|devlist|'GRP1','0001','123456','01','Lamp','','2024-01-02 03:04:05',''")));
		// a text of 12 bytes or less ends the download and stores nothing
		assertFalse(app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|devlist")));

		SQLiteOperator db = SQLiteOperator.getInstance(app);
		List<GroupItem> groups = db.getDevGroupItems(null, false);
		assertEquals(1, groups.size());
		// Values are stored without their quotes.
		assertEquals("GRP1 Home 2024-01-02 03:04:05 " + PHONE, groups.get(0).getGroupId() + " " + groups.get(0).getGroupName()
				+ " " + groups.get(0).getCreateDate() + " " + groups.get(0).getCreateUser());
		List<CtrlUser> members = db.getCtrlUser(null, false);
		assertEquals(1, members.size());
		assertEquals("GRP1 Me 13", members.get(0).getGroupId() + " " + members.get(0).getUserName() + " " + members.get(0).getTel());
		List<DevItem> devices = db.getDevItems(null, false);
		assertEquals(1, devices.size());
		DevItem lamp = devices.get(0);
		assertEquals("GRP1 0001 123456 01 Lamp", lamp.getGroupId() + " " + lamp.getDevSn() + " " + lamp.getDevPasswd()
				+ " " + lamp.getDevType() + " " + lamp.getDevName());
		assertNull(lamp.getDevIp());

		// as after "Succ": the caches come from the database, and the fingerprint covers "GRP1", "0001" and "13"
		app.getCreateInfo(true);
		app.getCtrlUserInfo(true);
		app.getDeviceInfo(true);
		// Worked: "GRP1" is 47 52 50 31; XOR the socket ID "0001" (30 30 30 31) gives 77 62 60 00,
		// and XOR the member phone "13" (31 33) gives 46 51 60 00, the 46516000 sent.
		assertEquals("Oper|DownloadGroup|" + PHONE + "|GRP1|46516000",
				text(request(app.convertRequestPackager((byte) 0x41, PHONE, null), 'A', PHONE_BCD)));
	}

	/** A table read that fills the cache and a cache look-up that reads the table, on two threads at once. */
	@Test
	public void tableReadsAndCacheLookUpsOnTwoThreadsBothFinish() throws Exception {
		final SQLiteOperator db = SQLiteOperator.getInstance(app);
		Thread reads = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				db.getDevItems(null, true);
			}
		});
		Thread lookUps = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				// The map is nulled on every pass so each look-up starts from no cache while the
				// other thread may be filling it.
				CacheUtil.COMM_LIST_CACHE_MAP = null;
				db.getCommonCache("devlist");
			}
		});
		for (Thread thread : new Thread[] { reads, lookUps }) {
			// Daemon threads cannot keep the test JVM alive if they stay blocked, and the bounded
			// joins let a lock-up fail the assertion below instead of hanging the run.
			thread.setDaemon(true);
			thread.start();
		}
		reads.join(30000);
		lookUps.join(30000);
		assertFalse(reads.isAlive() || lookUps.isAlive());
	}

	@Test
	public void succReloadsTheCachesAndNoGroupWipesTheFamily() {
		SocketCommunication sc = SocketCommunication.getInstance();
		app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|devgroup|'GRP1','Home','2024-01-02 03:04:05','" + PHONE + "',''"));
		app.serverPackagerResolve(Cloud.reply(0x42, PHONE, "Cont|devlist|'GRP1','0001','123456','01','Lamp','','2024-01-02 03:04:05',''"));
		// A "Succ" answer to the download fills GROUP_ITEM and the caches from the rows stored
		// above and marks the download done.
		sc.receiveDownLoadResolve(Cloud.reply(0x42, PHONE, "Succ"));
		assertEquals("GRP1", MainApplication.GROUP_ITEM.getGroupId());
		assertEquals(1, app.getDeviceInfo(false).size());
		assertTrue(MainApplication.IS_DOWNLOAD_SUCCESS);

		// The flag is cleared first, so the assertion below shows that the NONEGROUP answer sets
		// it as well.
		MainApplication.IS_DOWNLOAD_SUCCESS = false;
		// NONEGROUP means the phone is in no family: the group is dropped and the group and device
		// tables are emptied.
		sc.receiveDownLoadResolve(Cloud.reply(0x42, PHONE, "Fail|ERROR:NONEGROUP"));
		assertNull(MainApplication.GROUP_ITEM);
		assertTrue(SQLiteOperator.getInstance(app).getDevItems(null, false).isEmpty());
		assertTrue(SQLiteOperator.getInstance(app).getDevGroupItems(null, false).isEmpty());
		assertTrue(MainApplication.IS_DOWNLOAD_SUCCESS);
	}
}
