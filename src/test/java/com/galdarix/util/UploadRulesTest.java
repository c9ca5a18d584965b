package com.galdarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.os.Looper;

import com.galdarix.comm.bean.CtrlUser;
import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.galdarix.isc.activity.HelpMenuActivity;

import stubs.Cloud;

/** The upload of the family data: the 'C' frames the app sends and its handling of the 0x44 replies. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

	static final String OWNER = "13812345678";
	/**
	 * The upload texts are decoded as gb2312.
	 */
	static final Charset GB = Charset.forName("gb2312");

	@After
	public void tearDown() {
		Host.reset();
	}

	private static MainApplication app() {
		return (MainApplication) Host.app();
	}

	/** A phone-made group LOCAL0000000001 with its creator, one more member and one device. */
	private static void localGroup() {
		MainApplication.PHONE = OWNER;
		SQLiteOperator db = SQLiteOperator.getInstance(app());
		// This yields the group and its creator; with Anna and the lamp, groupIds lists four ids.
		db.insertDefaultData("LOCAL0000000001");
		ContentValues cv = new ContentValues();
		cv.put("groupid", "LOCAL0000000001");
		cv.put("username", "Anna");
		cv.put("tel", "13900000001");
		db.insert("ctrluser", cv);
		cv = new ContentValues();
		cv.put("groupid", "LOCAL0000000001");
		cv.put("devsn", "0001ACCF23123456");
		cv.put("devpasswd", "123456");
		cv.put("devtype", "01");
		cv.put("devname", "Lamp");
		db.insert("devlist", cv);
		// The caches are reloaded so the upload code sees the rows just inserted.
		app().getCreateInfo(true);
		app().getCtrlUserInfo(true);
		app().getDeviceInfo(true);
	}

	private static List<String> groupIds() {
		List<String> ids = new ArrayList<>();
		ids.add(SQLiteOperator.getInstance(app()).getDevGroupItems(null, false).get(0).getGroupId());
		ids.add(SQLiteOperator.getInstance(app()).getDevItems(null, false).get(0).getGroupId());
		for (CtrlUser user : SQLiteOperator.getInstance(app()).getCtrlUser(null, false)) {
			ids.add(user.getGroupId());
		}
		return ids;
	}

	/**
	 * Oper replies are skipped; Fail keeps the reason for the toast; Succ with the group's own id changes nothing;
	 * Succ with another id rewrites the group id in every table, the group and the caches.
	 */
	@Test
	public void uploadRepliesAndTheGroupIdRewrite() {
		localGroup();
		// A screen is on top for the toast that the Fail reply leads to.
		Host.launch(HelpMenuActivity.class, null);
		SocketCommunication sc = SocketCommunication.getInstance();
		sc.receiveUploadData(Cloud.reply(0x44, OWNER, "Oper|UploadGroup|G1"));
		sc.receiveUploadData(Cloud.reply(0x44, OWNER, "Succ|UploadGroup|LOCAL0000000001"));
		assertEquals("[LOCAL0000000001, LOCAL0000000001, LOCAL0000000001, LOCAL0000000001]", groupIds().toString());
		sc.receiveUploadData(Cloud.reply(0x44, OWNER, "Fail|NOT THE CREATOR"));
		// The toast is posted to the main looper, which must idle before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NOT THE CREATOR", ShadowToast.getTextOfLatestToast());
		assertEquals("LOCAL0000000001", MainApplication.GROUP_ITEM.getGroupId());

		sc.receiveUploadData(Cloud.reply(0x44, OWNER, "Succ|UploadGroup|G13812345678"));
		assertEquals("[G13812345678, G13812345678, G13812345678, G13812345678]", groupIds().toString());
		assertEquals("G13812345678", MainApplication.GROUP_ITEM.getGroupId());
		assertEquals("G13812345678", app().getGroupId());
		for (CtrlUser user : app().getCtrlUserInfo(false)) {
			assertEquals("G13812345678", user.getGroupId());
		}
		for (DevItem dev : app().getDeviceInfo(false)) {
			assertEquals("G13812345678", dev.getGroupId());
		}
	}

	/**
	 * With no group yet the phone makes LOCAL0000000001 with itself as creator, then sends Oper|UploadGroup, a Cont
	 * row per member, the group row, a row per device and Succ, and marks the data uploaded.
	 */
	@Test
	public void uploadFramesOfAGroupMadeOnThePhone() throws Exception {
		MainApplication.PHONE = OWNER;
		app().saveIsUpload(false);
		try (ServerSocket cloud = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Socket in = connect(cloud);
			SocketCommunication.getInstance().sendLocalUserData();
			List<String> frames = frames(in);
			in.close();
			assertEquals("[Oper|UploadGroup|LOCAL0000000001|" + OWNER + ", "
					+ "Cont|ctrluser|'LOCAL0000000001','创建者','" + OWNER + "','DATE','',''"
					+ ", Cont|devgroup|'LOCAL0000000001','我的家庭','DATE','" + OWNER + "',''"
					+ ", Succ]", frames.toString());
		}
		assertEquals("LOCAL0000000001", MainApplication.GROUP_ITEM.getGroupId());
		assertTrue(app().getSharedPreferencesForBoolean("IS_UPLOAD_SERVER", "isUpload"));
	}

	/** The app's cloud connection, made to this server socket; the server's side of it. */
	private static Socket connect(ServerSocket cloud) throws Exception {
		// connServer uses these statics, so the app connects to the test's socket.
		SocketCommunication.PHONE_ADDRESS = "127.0.0.1";
		SocketCommunication.PHONE_PORT = cloud.getLocalPort();
		SocketCommunication.getInstance().connServer();
		return cloud.accept();
	}

	/** The texts of the 'C' frames the cloud side reads, up to Succ, with the dates as DATE. */
	private static List<String> frames(Socket in) throws Exception {
		DataInputStream data = new DataInputStream(in.getInputStream());
		List<String> frames = new ArrayList<>();
		do {
			byte[] head = new byte[23];
			data.readFully(head);
			assertEquals('C', head[6]);
			// [4] is the frame length less 7, and the frame is 23 head bytes, the text and 0x16,
			// so the text is [4] - 17 bytes long.
			byte[] text = new byte[(head[4] & 0xFF) - 17];
			data.readFully(text);
			assertEquals(0x16, data.readByte());
			// Dates are the current time, so they are masked before comparing.
			frames.add(new String(text, GB).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "DATE"));
		} while (!frames.get(frames.size() - 1).equals("Succ"));
		return frames;
	}

	/**
	 * A connection closed under the upload sends nothing more, and a family without members is uploaded once:
	 * Oper, the group, its device and Succ.
	 */
	@Test
	public void uploadEndsOnAClosedConnectionAndGoesOnWithoutMembers() throws Exception {
		localGroup();
		// With the members deleted and the cache reloaded, no ctrluser rows go out.
		SQLiteOperator.getInstance(app()).delete("ctrluser", null, null);
		app().getCtrlUserInfo(true);
		try (ServerSocket cloud = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Socket in = connect(cloud);
			// Closing the app's side first means the send fails. Reading -1 shows the server got
			// nothing.
			SocketCommunication.SERVER_SOCKET.close();
			SocketCommunication.getInstance().sendLocalUserData();
			assertEquals(-1, in.getInputStream().read());

			Socket again = connect(cloud);
			// Frames are read on another thread while the app sends. The 20 s wait bounds the test
			// if Succ never comes.
			FutureTask<List<String>> frames = new FutureTask<>(() -> frames(again));
			new Thread(frames).start();
			SocketCommunication.getInstance().sendLocalUserData();
			List<String> texts = new ArrayList<>();
			for (String text : frames.get(20, TimeUnit.SECONDS)) {
				// Only the first two fields are kept, which hides the ids and dates.
				texts.add(text.replaceFirst("^(\\w+\\|\\w+).*", "$1"));
			}
			assertEquals("[Oper|UploadGroup, Cont|devgroup, Cont|devlist, Succ]", texts.toString());
		}
	}
}
