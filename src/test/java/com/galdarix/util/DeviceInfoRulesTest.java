/*
 * Checks the helpers behind a socket's info tab, with no device present. It compares the version
 * text and numbers taken from the upgrade library with those read from a socket, and builds and
 * parses the power-loss memory frames in the DeviceFramesTest layout. It also checks that the
 * upgrade library posts its callback to the main thread. REMEMBER_STATE is static and read by the
 * frame builder, so it is cleared after each test.
 */
package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.host.Host;
import com.rensabex.Fjshlib;

/**
 * What the info tab rests on: the version layouts the app compares, the power-loss memory frames it builds
 * and parses, and the upgrade library's callbacks reaching the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRulesTest {

	private final MainApplication app = (MainApplication) Host.app();
	private final DataConverter dc = DataConverter.getInstance();

	@After
	public void tearDown() {
		MainApplication.REMEMBER_STATE = null;
		Host.reset();
	}

	@Test
	public void readyVersionAndSocketVersionShareOneLayout() {
		long ready = 0x01021003L;
		// The low 32 bits are written big-endian: 0x01021003 gives 1, 2, 0x10, 3.
		byte[] bytes = app.toByteArray(ready);
		assertArrayEquals(new byte[] { 1, 2, 0x10, 3 }, bytes);
		// the library's number and the socket's bytes give the same text
		assertEquals(dc.bytesToHexStringForVersion(new byte[] { 1, 2, 10, 3 }), app.bytesToHexStringForOtaVersion(bytes));
		// the parts compare as decimal numbers: 1.2.9.3 is older than 1.2.10.3
		assertTrue(dc.toLong(dc.bytesToHexStringForVersionByte(new byte[] { 1, 2, 9, 3 })) < ready);
		// only the low 32 bits are kept
		assertArrayEquals(bytes, app.toByteArray(0x7701021003L));
		assertNull(app.bytesToHexStringForOtaVersion(new byte[0]));
	}

	@Test
	public void memoryFramesAreBuiltFromTheWantedState() {
		DevItem dev = DeviceFramesTest.device();
		byte[] read = app.convertRequestPackager(MainApplication.REQUEST_READ_REMEMBER_STATE_ORDER[0], "13812345678", dev);
		assertEquals('!', read[6]);
		// Selector 0x14 picks the memory flag, where the switch frames use 0x20.
		assertEquals(0x14, read[31]);
		MainApplication.REMEMBER_STATE = "ON";
		byte[] on = app.convertRequestPackager(MainApplication.REQUEST_REMEMBER_STATE_ORDER[0], "13812345678", dev);
		assertEquals(41, on.length);
		assertEquals(34, on[4]);
		assertEquals(' ', on[6]);
		assertArrayEquals(dc.hexStringToBytes("0001ACCF23000001"), java.util.Arrays.copyOfRange(on, 15, 23));
		assertEquals(0x14, on[31]);
		assertEquals((byte) 0xAA, on[32]);
		assertEquals(0x16, on[40]);
		MainApplication.REMEMBER_STATE = "OFF";
		// OFF is sent as 0 here, not the 0x55 the switch frame uses.
		assertEquals(0, app.convertRequestPackager(MainApplication.REQUEST_REMEMBER_STATE_ORDER[0], "13812345678", dev)[32]);
		// without a wanted state no frame is built
		MainApplication.REMEMBER_STATE = null;
		assertNull(app.convertRequestPackager(MainApplication.REQUEST_REMEMBER_STATE_ORDER[0], "13812345678", dev));
	}

	private static byte[] memoryReply(int order, String sn, int flag) {
		// Follows the switch-reply layout, with selector 0x14 and the flag byte after it.
		return DeviceFramesTest.reply(order, sn, new byte[] { 0x14, (byte) flag, 0, 0, 0 });
	}

	@Test
	public void memoryRepliesSetTheSocketsFlag() {
		SocketCommunication sc = SocketCommunication.getInstance();
		DevItem dev = DeviceFramesTest.device();
		// A 0xAA flag sets the remembered state and marks it as read.
		sc.receiveDeviceSwitchState(memoryReply(0x90, dev.getDevSn(), 0xAA), dev, 1);
		assertTrue(dev.isRememberReset());
		assertTrue(dev.isReadRememberReset());
		sc.receiveDeviceSwitchData(memoryReply(0x91, dev.getDevSn(), 0x00), dev, 2);
		assertFalse(dev.isRememberReset());
		// another socket's answer leaves this one as it is
		dev.setReadRememberReset(false);
		sc.receiveDeviceSwitchState(memoryReply(0x90, "0001ACCF23000002", 0xAA), dev, 1);
		// A reply carrying another socket's ID changes neither flag.
		assertFalse(dev.isRememberReset());
		assertFalse(dev.isReadRememberReset());
	}

	@Test
	public void upgradeOfAnUnknownDeviceEndsInFailureOnTheMainThread() throws Exception {
		final List<Object[]> calls = new ArrayList<>();
		final Fjshlib lib = new Fjshlib((dev, what, data, length) -> calls.add(new Object[] { Thread.currentThread(), what, data }));
		final int[] result = new int[1];
		// The upgrade call runs on a worker thread. An unreachable device makes it return -1.
		Thread worker = new Thread(() -> result[0] = lib.OtaDevice("127.0.0.250", 10000, 1));
		worker.start();
		worker.join();
		assertEquals(-1, result[0]);
		assertTrue(calls.isEmpty());
		// Nothing arrives until the main looper runs, so the callback is posted there instead of
		// being called on the worker.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls.size());
		assertSame(Looper.getMainLooper().getThread(), calls.get(0)[0]);
		// It arrives exactly once, on the main thread, with code 2 and a one-byte zero payload.
		assertEquals(2, calls.get(0)[1]);
		assertArrayEquals(new byte[] { 0 }, (byte[]) calls.get(0)[2]);
	}
}
