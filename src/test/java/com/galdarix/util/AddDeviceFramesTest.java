/*
 * Builds and parses the frames used while adding a socket, with byte arrays assembled by hand
 * instead of a live device. A READ reply is parsed for the socket's MAC, then kept and patched in
 * place as the stored frame. A SCAN reply is split into networks. A WRITE request is built from
 * the chosen network plus the MAC of the stored READ. The other tests cover a WRITE that gets no
 * answer, closing one pooled connection while another stays open, and parsing a UDP discovery
 * reply.
 */
package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galdarix.comm.bean.DevItem;
import com.galdarix.comm.bean.WifiDevice;
import com.galdarix.host.Host;

/** The frames of adding a socket: access-point READ, SCAN and WRITE, and the discovery reply. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFramesTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	private static void put(byte[] frame, int at, String text) {
		// Writes the text with no terminator; bytes past it keep their zero value.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, frame, at, bytes.length);
	}

	private static String text(byte[] frame, int at, int length) {
		// String.trim removes every character up to U+0020, NUL included, so zero padding after
		// the text is dropped.
		return new String(frame, at, length, StandardCharsets.UTF_8).trim();
	}

	@Test
	public void readIsPatchedWithTheCloudThenScanListsNetworksThenWriteCarriesTheChoice() {
		MainApplication app = (MainApplication) Host.app();
		byte[] read = new byte[224];
		read[0] = (byte) 0xBB;
		read[2] = 0x02;
		// 214 is the 224-byte frame minus 10, the same length rule the LAN envelope test checks.
		read[6] = (byte) 214;
		put(read, 72, "old-network-name");
		put(read, 104, "old-password-123");
		put(read, 204, "AC:CF:23:12:34:56");
		List<WifiDevice> found = app.serverPackagerResolveForWifi(read, MainApplication.WIFI_READ_ORDER);
		assertEquals("AC:CF:23:12:34:56", found.get(0).getMac().trim());
		// The parsed frame is stored as it is. The cloud domain and the four bytes at 200..203 are
		// written into that same array.
		assertSame(read, MainApplication.WIFI_DATA_MAP.get("wifiScan"));
		assertEquals(MainApplication.DOMAIN, text(read, 136, 64));
		assertArrayEquals(new byte[] { 0x59, 0x1B, 0, 0 }, Arrays.copyOfRange(read, 200, 204));

		// A header of 8 bytes, two 33-byte entries and 2 trailing bytes. Each entry holds 32 name
		// bytes followed by one signal-strength byte, and [6] = 66 = 2 × 33.
		byte[] scan = new byte[8 + 2 * 33 + 2];
		scan[0] = (byte) 0xBB;
		scan[2] = 0x04;
		scan[6] = 66;
		put(scan, 8, "home");
		scan[8 + 32] = 80;
		put(scan, 8 + 33, "家");
		scan[8 + 33 + 32] = 35;
		List<WifiDevice> networks = app.serverPackagerResolveForWifi(scan, MainApplication.WIFI_SCAN_ORDER);
		assertEquals(2, networks.size());
		assertEquals("家", networks.get(1).getWifiName());
		assertEquals(35, networks.get(1).getWifiIntensity());
		assertEquals("home\n信号强度:80%", MainApplication.WIFI_LIST_MAP.get("wifiList")[0]);

		MainApplication.WIFI_NAME = "home";
		MainApplication.WIFI_PWD = "secret";
		byte[] write = app.convertRequestWifiPackager(MainApplication.WIFI_WRITE_ORDER);
		assertArrayEquals(new byte[] { (byte) 0xBB, 0x00, 0x03, 0x00, 0x00 }, Arrays.copyOf(write, 5));
		assertEquals("home", text(write, 72, 32));
		assertEquals("secret", text(write, 104, 32));
		// The MAC comes from the stored READ frame. The 18 bytes read include padding, which
		// text() trims away.
		assertEquals("AC:CF:23:12:34:56", text(write, 204, 18));
	}

	/** A new socket that hangs up instead of answering the WRITE has not taken the network. */
	@Test
	public void aWriteThatIsNotAnsweredIsNotTakenAsConfigured() throws Exception {
		Host.app();
		MainApplication.WIFI_DATA_MAP = new HashMap<String, byte[]>();
		// A zeroed 224-byte frame stands as the stored READ that the WRITE is built from.
		MainApplication.WIFI_DATA_MAP.put("wifiScan", new byte[224]);
		MainApplication.WIFI_NAME = "home";
		MainApplication.WIFI_PWD = "secret";
		try (ServerSocket accessPoint = new ServerSocket()) {
			// Address reuse lets the fixed access-point address and port be bound again soon after
			// an earlier run.
			accessPoint.setReuseAddress(true);
			accessPoint.bind(new InetSocketAddress(MainApplication.SERVER_WIFI_ADDRESS, MainApplication.SERVER_WIFI_PORT));
			Thread hangUp = new Thread(() -> {
				try (Socket plug = accessPoint.accept()) {
					// Reads the whole 224-byte WRITE, then closes without replying, so
					// sendWritePackager must return null.
					new DataInputStream(plug.getInputStream()).readFully(new byte[224]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			hangUp.start();
			assertNull(SocketCommunication.getInstance().sendWritePackager());
			// Joining lets the server socket close only after the peer thread is done with it.
			hangUp.join();
		}
	}

	/**
	 * The address look-up's own connection (LocalService's thread) closed while the add-socket page's access-point
	 * connection is open leaves that one open.
	 */
	@Test
	public void closingTheAddressLookUpsConnectionLeavesTheAccessPointConnectionOpen() throws Exception {
		// Ephemeral loopback ports with a backlog of 1 accept the connect without any accept()
		// call.
		try (ServerSocket dispatcher = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket accessPoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketTcpClient stc = SocketTcpClient.getInstance();
			stc.getConn("127.0.0.1", dispatcher.getLocalPort(), null);
			SocketCommunication.WIFI_SOCKET = stc.getConn("127.0.0.1", accessPoint.getLocalPort(), SocketCommunication.WIFI_SOCKET_TYPE);
			// Closing the connection whose type is null must leave the one opened with
			// WIFI_SOCKET_TYPE untouched.
			stc.closeSocket(null);
			assertFalse(SocketCommunication.WIFI_SOCKET.isClosed());
		}
	}

	@Test
	public void discoveryReplyGivesAddressMacAndBinding() {
		MainApplication app = (MainApplication) Host.app();
		byte[] reply = new byte[51];
		reply[0] = (byte) 0xBB;
		reply[2] = 0x0A;
		// A nonzero [3] marks the frame as a reply; with [3] = 0 no device is built.
		reply[3] = (byte) 0x80;
		put(reply, 8, "127.0.0.2");
		put(reply, 24, "AC:CF:23:12:34:56");
		DevItem unbound = app.receiveUdpData(reply, MainApplication.SEARCH_ORDER);
		assertEquals("127.0.0.2", unbound.getDevIp());
		assertEquals("AC:CF:23:12:34:56", unbound.getDevSn());
		assertFalse(unbound.isAddCheck());
		// The last byte set to 0xAA flags the socket as added; zero leaves it unflagged.
		reply[50] = (byte) 0xAA;
		assertTrue(app.receiveUdpData(reply, MainApplication.SEARCH_ORDER).isAddCheck());
		reply[3] = 0;
		assertNull(app.receiveUdpData(reply, MainApplication.SEARCH_ORDER));
	}
}
