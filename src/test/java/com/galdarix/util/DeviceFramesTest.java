/*
 * Builds a socket's request frames byte by byte and checks them, then parses its 0x90 and 0x91
 * replies into a DevItem. Switch and read requests share one layout: FE FE FE 69, then a length of
 * total minus 7, an order byte, the phone number, the socket ID, the password, a selector block
 * and 0x16. The LAN envelope wraps a frame kept in WIFI_DATA_MAP. reply() builds socket answers
 * that DeviceInfoRulesTest also uses. The static switch state and frame map are cleared after each
 * test, since the frame builders read them.
 */
package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;

/** The frames of the home and state jobs: switch and read-all requests, the LAN envelope, the 0x90/0x91 replies. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFramesTest {

	static final String PHONE = "13812345678";
	/**
	 * Sixteen hex digits, so hexStringToBytes gives the eight ID bytes placed at [15..22] of a
	 * request and at [7..14] of a reply.
	 */
	static final String SN = "0001ACCF23000001";
	private final MainApplication app = (MainApplication) Host.app();
	private final DataConverter dc = DataConverter.getInstance();

	@After
	public void tearDown() {
		MainApplication.SWITCH_STATE = null;
		MainApplication.WIFI_DATA_MAP = null;
		Host.reset();
	}

	static DevItem device() {
		DevItem dev = new DevItem();
		dev.setDevSn(SN);
		dev.setDevPasswd("123456");
		return dev;
	}

	@Test
	public void switchAndReadAllRequestsCarryPhoneDevicePasswordAndSelector() {
		MainApplication.SWITCH_STATE = "ON";
		byte[] on = app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], PHONE, device());
		assertEquals(41, on.length);
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x69, 34, 0, ' ' }, Arrays.copyOf(on, 7));
		// The phone number's digits go in as hex nibbles, left-padded with zeros to sixteen
		// digits.
		assertArrayEquals(new byte[] { 0, 0, 0x01, 0x38, 0x12, 0x34, 0x56, 0x78 }, Arrays.copyOfRange(on, 7, 15));
		assertArrayEquals(dc.hexStringToBytes(SN), Arrays.copyOfRange(on, 15, 23));
		// The password fills eight bytes, padded with NULs.
		assertArrayEquals("123456\0\0".getBytes(), Arrays.copyOfRange(on, 23, 31));
		// Selector 0x20 is followed by 0xAA for ON (0x55 for OFF), zero padding and the closing
		// 0x16. With no wanted state, no frame is built.
		assertArrayEquals(new byte[] { 0x20, (byte) 0xAA, 0, 0, 0, 0, 0, 0, 0, 0x16 }, Arrays.copyOfRange(on, 31, 41));
		MainApplication.SWITCH_STATE = "OFF";
		assertEquals(0x55, app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], PHONE, device())[32]);
		MainApplication.SWITCH_STATE = null;
		assertNull(app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], PHONE, device()));

		byte[] read = app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_STATE_ORDER[0], PHONE, device());
		assertEquals(37, read.length);
		// 30 is 37 minus 7, the same rule as 34 for the 41-byte switch frame.
		assertEquals(30, read[4]);
		assertEquals('!', read[6]);
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, 0, 0, 0x16 }, Arrays.copyOfRange(read, 31, 37));
	}

	@Test
	public void theLanEnvelopeWrapsTheStoredFrameWithItsLength() {
		byte[] read = app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_STATE_ORDER[0], PHONE, device());
		MainApplication.SWITCH_STATE = "ON";
		byte[] on = app.convertRequestPackager(MainApplication.REQUEST_ON_OFF_ORDER[0], PHONE, device());
		MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
		MainApplication.WIFI_DATA_MAP.put("WifiVoltageAndCurrent", read);
		MainApplication.WIFI_DATA_MAP.put("WifiControlOnOff", on);
		for (Object[] c : new Object[][] { { MainApplication.WIFI_REQUEST_ON_OFF_DATA_ORDER, read },
				{ MainApplication.WIFI_REQUEST_ON_OFF_ORDER, on } }) {
			byte[] inner = (byte[]) c[1];
			byte[] env = app.convertRequestWifiPackager((byte[]) c[0]);
			// For example, the 37-byte read frame becomes 47 bytes: an 8-byte header with the
			// inner length at [6], the frame itself, and two zero bytes.
			assertEquals(inner.length + 10, env.length);
			assertArrayEquals(new byte[] { (byte) 0xBB, 0, 6, 0, 0, 0, (byte) inner.length, 0 }, Arrays.copyOf(env, 8));
			assertArrayEquals(inner, Arrays.copyOfRange(env, 8, 8 + inner.length));
			assertArrayEquals(new byte[2], Arrays.copyOfRange(env, env.length - 2, env.length));
		}
	}

	/** A socket's reply: order, its ID at [7..14], data from [27], 00 x4, 16. */
	static byte[] reply(int order, String sn, byte[] data) {
		// The data begins at 27, and five trailing bytes follow it: four zeros, then 0x16.
		byte[] f = new byte[27 + data.length + 5];
		f[0] = f[1] = f[2] = (byte) 0xFE;
		f[3] = 0x69;
		// Same length rule as the requests, the total minus 7.
		f[4] = (byte) (f.length - 7);
		f[6] = (byte) order;
		System.arraycopy(DataConverter.getInstance().hexStringToBytes(sn), 0, f, 7, 8);
		System.arraycopy(data, 0, f, 27, data.length);
		f[f.length - 1] = 0x16;
		return f;
	}

	private byte[] readAll(String sn, int relay, int energyTag) {
		// 5 + 5 × 5 + 5 = 35 bytes. The switch selector with the relay byte and three zeros, five
		// tagged readings, then the energy tag and value. ByteBuffer writes its floats big-endian.
		ByteBuffer b = ByteBuffer.allocate(35).put((byte) 0x20).put((byte) relay).put(new byte[3]);
		b.put((byte) 0x21).putFloat(230.4f).put((byte) 0x22).putFloat(1.256f).put((byte) 0x23).putFloat(289.3f);
		b.put((byte) 0x24).putFloat(49.9f).put((byte) 0x25).putFloat(12.3f).put((byte) energyTag).putFloat(1234.5f);
		return reply(0x91, sn, b.array());
	}

	@Test
	public void repliesSetTheSocketsStateAndReadingsOnlyForItsOwnId() {
		SocketCommunication sc = SocketCommunication.getInstance();
		DevItem dev = device();
		// The last argument sets the net type recorded on the device, 1 here.
		sc.receiveDeviceSwitchState(reply(0x90, SN, new byte[] { 0x20, (byte) 0xAA, 0, 0, 0 }), dev, 1);
		assertTrue(dev.isSwitchReset());
		assertEquals(1, dev.getDevNetType());
		assertTrue(dev.isWifi());
		sc.receiveDeviceSwitchState(reply(0x90, SN, new byte[] { 0x20, 0x55, 0, 0, 0 }), dev, 1);
		assertFalse(dev.isSwitchReset());

		sc.receiveDeviceSwitchData(readAll(SN, 0xAA, 0x26), dev, 2);
		assertTrue(dev.isSwitchReset());
		assertEquals("230.4", dev.getDevVoltage());
		assertEquals("1.256", dev.getDevCurrent());
		assertEquals("289.3", dev.getDevPower());
		assertEquals("49.9", dev.getDevRate());
		// The same 1234.5 gives "1.23" with tag 0x26 and "1.2" with tag 0, so the tag selects the
		// conversion.
		assertEquals("1.23", dev.getDevElectric());
		// without the Wh block the counter x10 is read
		sc.receiveDeviceSwitchData(readAll(SN, 0x55, 0x00), dev, 2);
		assertEquals("1.2", dev.getDevElectric());
		assertFalse(dev.isSwitchReset());

		// through the cloud the socket is found by its ID among the family's
		DevItem stored = device();
		app.saveDevice(stored);
		DevItem listed = app.getDeviceInfo(true).get(0);
		// With no device passed, the reply is matched by its ID against the saved family list, so
		// a foreign ID leaves the listed socket unset.
		sc.receiveDeviceSwitchData(readAll("0001ACCF23000002", 0xAA, 0x26), null, 2);
		assertNull(listed.getDevVoltage());
		sc.receiveDeviceSwitchData(readAll(SN, 0xAA, 0x26), null, 2);
		assertEquals("230.4", listed.getDevVoltage());
		// A match also records net type 2 and marks the socket as reached through the server.
		assertEquals(2, listed.getDevNetType());
		assertTrue(listed.isServer());
	}
}
