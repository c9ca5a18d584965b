/*
 * Tests the timer-rule block that SocketCommunication sends to a socket with order '%' and reads
 * back from its 0x96 reply, over a real loopback channel. setUp opens a server socket, connects
 * the device's channel to it and keeps the accepted end. From that end, sentFrame() reads each LAN
 * envelope, unwraps the FE frame and checks it against MainApplication.TACTICS_ITEM. Rules are put
 * straight into CacheUtil.COMM_LIST_CACHE_MAP under "tacticsinfo" before sending, and parsed rules
 * are read back with getTacticsInfo. Tests share static flags and counters of MainApplication, and
 * Host.reset runs after each.
 */
package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.TacticsInfo;
import com.galdarix.host.Host;

/**
 * The timer-rule block both ways: the TACTICS_ITEM that '%' carries, built from the cached rules (and the clear
 * frame when there are none), the 0x96 reply parsed back into rules, and the weekday byte.
 */
@RunWith(RobolectricTestRunner.class)
public class TacticsRulesTest {

	/**
	 * The device ID bytes that match the devSn text set in setUp; frames to the socket carry them
	 * at [15..22].
	 */
	private static final byte[] ID = { 0x00, 0x01, (byte) 0xAC, (byte) 0xCF, 0x23, 0x00, 0x00, 0x01 };

	private MainApplication app;
	private ServerSocketChannel server;
	private SocketChannel plugSide;
	private DevItem dev;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) Host.app();
		CacheUtil.getInstance();
		MainApplication.PHONE = "13812345678";
		server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		dev = new DevItem();
		dev.setDevSn("0001accf23000001");
		dev.setSocketChannel(SocketChannel.open(server.getLocalAddress()));
		// The accepted end plays the socket: it reads what the app writes to the device's channel.
		plugSide = server.accept();
	}

	@After
	public void tearDown() throws Exception {
		dev.getSocketChannel().close();
		plugSide.close();
		server.close();
		Host.reset();
	}

	private static TacticsInfo rule(String start, String end, String days, boolean on) {
		TacticsInfo ti = new TacticsInfo();
		ti.setStartTime(start);
		ti.setEndTime(end);
		ti.setRule(days);
		ti.setReset(on);
		return ti;
	}

	/** The FE frame inside the LAN envelope the socket receives; it is also what TACTICS_ITEM holds. */
	private byte[] sentFrame() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(1024);
		// A single read is taken to hold the whole envelope.
		plugSide.read(buf);
		byte[] envelope = Arrays.copyOf(buf.array(), buf.position());
		assertEquals((byte) 0xBB, envelope[0]);
		// Envelope bytes [6..7] give the FE frame's length, low byte first; the frame starts at
		// [8] with 2 more bytes after it, so a 62-byte frame comes in a 72-byte envelope.
		int n = (envelope[6] & 0xFF) | (envelope[7] & 0xFF) << 8;
		assertEquals(n + 10, envelope.length);
		byte[] frame = Arrays.copyOfRange(envelope, 8, 8 + n);
		assertArrayEquals(MainApplication.TACTICS_ITEM, frame);
		// Both length bytes are read here, because a block of many rules pushes the length past
		// 255.
		assertEquals(frame.length - 7, (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8);
		assertArrayEquals(ID, Arrays.copyOfRange(frame, 15, 23));
		return frame;
	}

	@Test
	public void rulesGoOutAsOpenAndCloseRecordsAndComeBackFrom0x96() throws Exception {
		List<TacticsInfo> rules = new ArrayList<TacticsInfo>();
		rules.add(rule("08:30", "17:05", "[1, 7]", true));
		rules.add(rule("--:--", "22:00", "[0]", false));
		CacheUtil.COMM_LIST_CACHE_MAP.put("tacticsinfo", rules);
		SocketCommunication.getInstance().sendWifiSaveTactics(dev);

		byte[] frame = sentFrame();
		Calendar now = Calendar.getInstance();
		// The block is 0x01, the record count, today's month and day, then 5-byte records, then
		// four zero bytes and 0x16. A record is 0xAA open or 0x55 close, the weekday byte, hour,
		// minute, then 0xAA with reset on or 0x55 with it off. Each rule gives an open and a close
		// record, so two rules give 4; "[1, 7]" sets bits 1 and 7 (0x82), and "--:--" goes out as
		// FF FF.
		byte[] block = { 0x01, 4, (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DATE),
				(byte) 0xAA, (byte) 0x82, 8, 30, (byte) 0xAA, 0x55, (byte) 0x82, 17, 5, (byte) 0xAA,
				(byte) 0xAA, 0x01, (byte) 0xFF, (byte) 0xFF, 0x55, 0x55, 0x01, 22, 0, 0x55, 0, 0, 0, 0, 0x16 };
		// 0x25 is '%'.
		assertEquals(0x25, frame[6]);
		assertArrayEquals(block, Arrays.copyOfRange(frame, 23, frame.length));

		// the socket answers '&' with its stored block: device ID at [7..14], then the block as it was sent
		byte[] reply = frame.clone();
		reply[6] = (byte) 0x96;
		System.arraycopy(ID, 0, reply, 7, 8);
		// Parsed rules take their IDs from this counter; starting it at 0 gives the second rule ID
		// 1.
		MainApplication.TACTICS_ADD_ID = 0;
		SocketCommunication.getInstance().receiveTactics(reply, dev, 3);
		List<TacticsInfo> back = app.getTacticsInfo(false);
		assertEquals(2, back.size());
		// Read back, the first rule's times lose their leading zeros and the weekdays lose their
		// spaces.
		assertEquals("8:30 17:5 [1,7] true", text(back.get(0)));
		assertEquals("255:255 22:00 [0] false", text(back.get(1)));
		assertEquals(1, back.get(1).getId());

		// read back, the rules go out as the same records (255 is the unset time's FF)
		SocketCommunication.getInstance().sendWifiSaveTactics(dev);
		assertArrayEquals(block, Arrays.copyOfRange(sentFrame(), 23, frame.length));
	}

	private static String text(TacticsInfo ti) {
		return ti.getStartTime() + " " + ti.getEndTime() + " " + ti.getRule() + " " + ti.isReset();
	}

	@Test
	public void aBlockOfManyRulesGoesOutWhole() throws Exception {
		List<TacticsInfo> rules = new ArrayList<TacticsInfo>();
		for (int i = 0; i < 26; i++) {
			rules.add(rule("08:" + (10 + i), "17:05", "[1]", true));
		}
		CacheUtil.COMM_LIST_CACHE_MAP.put("tacticsinfo", rules);
		SocketCommunication.getInstance().sendWifiSaveTactics(dev);
		byte[] frame = sentFrame();
		// 26 rules make 52 records, so the count at [24] is 52. The frame is 23 bytes before the
		// block, 4 block-head bytes, 52 x 5 = 260 record bytes and 5 closing bytes: 292, past what
		// one length byte holds.
		assertEquals(52, frame[24]);
		assertEquals(27 + 52 * 5 + 5, frame.length);
	}

	@Test
	public void noRulesLeftSendsTheClearFrame() throws Exception {
		CacheUtil.COMM_LIST_CACHE_MAP.put("tacticsinfo", new ArrayList<TacticsInfo>());
		SocketCommunication.getInstance().sendWifiNotTactics(dev);
		byte[] frame = sentFrame();
		Calendar now = Calendar.getInstance();
		assertEquals(0x25, frame[6]);
		// With no rules the block is 0x01, a zero count, today's month and day, three zero bytes
		// and 0x16.
		assertArrayEquals(new byte[] { 0x01, 0, (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DATE),
				0, 0, 0, 0x16 }, Arrays.copyOfRange(frame, 23, frame.length));
	}

	@Test
	public void a0x96ReplyIsSkippedWhileReadingIsDoneAndDropsRepeatsAndOtherSockets() throws Exception {
		// One rule as an open record (weekday 0x02, 7:00, reset on) and its close record (0:15);
		// three such pairs go into the reply.
		byte[] pair = { (byte) 0xAA, 0x02, 7, 0, (byte) 0xAA, 0x55, 0x02, 0, 15, (byte) 0xAA };
		// 27 bytes up to the records, 30 record bytes, then four zero bytes and 0x16: 62 bytes, so
		// the length byte is 55.
		byte[] reply = new byte[27 + 3 * pair.length + 5];
		System.arraycopy(new byte[] { (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x69, (byte) (reply.length - 7), 0,
				(byte) 0x96 }, 0, reply, 0, 7);
		System.arraycopy(ID, 0, reply, 7, 8);
		reply[23] = 0x01;
		reply[24] = 6;
		for (int i = 0; i < 3; i++) {
			System.arraycopy(pair, 0, reply, 27 + i * pair.length, pair.length);
		}
		// Sets the hour of the third pair's open record, [49], to 8; the first two pairs stay
		// equal, so one of them is a repeat.
		reply[27 + 2 * pair.length + 2] = 8;
		reply[reply.length - 1] = 0x16;

		// While this flag is set, a 0x96 reply is skipped and no rule is stored.
		MainApplication.IS_TACTICS_UPDATE_READ = true;
		SocketCommunication.getInstance().receiveTactics(reply, dev, 3);
		assertTrue(app.getTacticsInfo(false).isEmpty());

		MainApplication.IS_TACTICS_UPDATE_READ = false;
		byte[] other = reply.clone();
		// Changes the last byte of the ID at [7..14], so the reply comes from a socket other than
		// dev and is dropped.
		other[14] = 0x02;
		SocketCommunication.getInstance().receiveTactics(other, dev, 3);
		assertTrue(app.getTacticsInfo(false).isEmpty());

		SocketCommunication.getInstance().receiveTactics(reply, dev, 3);
		List<TacticsInfo> back = app.getTacticsInfo(false);
		assertEquals(2, back.size());
		// The repeated pair yields one rule and the changed pair a second.
		assertEquals("7:00 00:15 [1] true", text(back.get(0)));
		assertEquals("8:00 00:15 [1] true", text(back.get(1)));
	}

	@Test
	public void weekdaysBecomeOneByteAndBack() {
		// Bit n of the weekday byte stands for day n: [1, 3, 5] is 0x02 + 0x08 + 0x20 = 0x2a, [0]
		// is bit 0 (0x01), and days 1 to 7 give 0xfe.
		String[][] cases = { { "[1, 3, 5]", "2a", "[1,3,5]" }, { "[1, 2, 3, 4, 5, 6, 7]", "fe", "[1,2,3,4,5,6,7]" },
				{ "[0]", "01", "[0]" }, { "[7]", "80", "[7]" } };
		for (String[] c : cases) {
			byte b = DataConverter.getInstance().tactics_algorithm(app.algorithmRule(c[0]));
			// bytesToHexString gives the byte as two lower-case hex digits; read back, 0x2a
			// becomes the binary text 101010, which gives [1,3,5].
			assertEquals(c[1], DataConverter.getInstance().bytesToHexString(b));
			// as SocketCommunication.receiveTactics reads it back
			assertEquals(c[2], app.getRule(Long.toBinaryString(b & 0xFF)));
		}
	}
}
