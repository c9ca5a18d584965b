package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for a new, not yet configured Wi-Fi smart socket (the device itself is not rebuilt here). Until it is
 * configured it is off the home network: it answers neither discovery nor its LAN channel. It is configured either
 * way the app does it (PROTOCOL.md §2.6, §4.3 D3):
 * - one-key setup: it hears the datagrams EasyLink_v2 sends to galdarix.easylink.address:8090, [ssid length][ssid]
 *   [key length][key][userinfo length][userinfo], through the discovery listener of Plug (tests point both settings
 *   at the same address, so one listener takes both);
 * - access point: on galdarix.softap.address:10000 it answers READ (BB 00 02: its settings and MAC), SCAN (BB 00 04:
 *   the networks it is given, 32-byte UTF-8 name and strength each) and WRITE (BB 00 03: the READ reply with the
 *   network name at [72..103], password [104..135], cloud host [136..199], port [200..203] low byte first).
 * Frames on the access point are [8-byte head][length from [6..7], low byte first][2 bytes].
 * Choices: it joins only a network it sees (one of those it is given); a WRITE naming another is refused with the
 * state byte [4] = 01, and a one-key transmission naming another is ignored. Once configured it leaves access-point
 * mode and joins as a Plug that is not yet bound: it answers discovery with [50] = 00 and serves the LAN channel, and
 * '(' (0x28) binds it.
 */
public class NewPlug extends Plug {

	/** Networks it sees: name and strength 0..100, in scan order. */
	public final Map<String, Integer> networks = new LinkedHashMap<>();
	public volatile boolean configured;
	public volatile String ssid = "";
	public volatile String password = "";
	public volatile String cloudHost = "";
	public volatile int cloudPort;

	private ServerSocket ap;

	/** mac as "AC:CF:23:00:00:01", ip the address it gets on the home network, networks its scan list. */
	public NewPlug(String mac, String ip, Map<String, Integer> networks) {
		super(mac, ip, 0f, 0);
		this.networks.putAll(networks);
		bound = false;
	}

	/** Opens its access point and listens for one-key setup. */
	public NewPlug listen() throws IOException {
		ap = new ServerSocket();
		ap.setReuseAddress(true);
		ap.bind(new InetSocketAddress(System.getProperty("galdarix.softap.address", "10.10.10.1"), PORT));
		final ServerSocket server = ap;
		thread("newplug-ap", () -> {
			try {
				while (true) {
					final Socket s = server.accept();
					thread("newplug-ap-" + ip, () -> serve(s, () -> !configured, this::ap));
				}
			} catch (IOException e) {
				// access point closed
			}
		});
		start();
		return this;
	}

	@Override
	public void stop() {
		super.stop();
		closeAp();
	}

	@Override
	public synchronized byte[] handle(byte[] frame) {
		if (!configured) {
			return null;
		}
		if (frame.length >= 23 && frame[6] == 0x28 && Arrays.equals(Arrays.copyOfRange(frame, 15, 23), id)) {
			bound = true;
			return null;
		}
		return super.handle(frame);
	}

	@Override
	protected byte[] discoveryReply() {
		return configured ? super.discoveryReply() : null;
	}

	/** One-key setup: [n][ssid][m][key][u][userinfo]. */
	@Override
	protected void heard(byte[] d) {
		if (configured || d.length < 3) {
			return;
		}
		int n = d[0] & 0xFF;
		if (d.length < n + 3) {
			return;
		}
		int m = d[n + 1] & 0xFF;
		if (d.length < n + m + 3 || d.length != n + m + 3 + (d[n + m + 2] & 0xFF)) {
			return;
		}
		String name = new String(d, 1, n, StandardCharsets.UTF_8);
		if (networks.containsKey(name)) {
			join(name, new String(d, n + 2, m, StandardCharsets.UTF_8));
		}
	}

	private synchronized void join(String name, String key) {
		ssid = name;
		password = key;
		configured = true;
		closeAp();
	}

	private byte[] ap(byte[] frame) {
		if (frame[0] != (byte) 0xBB || frame[1] != 0) {
			return null;
		}
		switch (frame[2]) {
		case 0x02:
			return read();
		case 0x04:
			return scan();
		case 0x03:
			return write(frame);
		default:
			return null;
		}
	}

	/** Its settings: L = 214, [72..103] network, [104..135] password, [136..199] host, [200..203] port, MAC. */
	private byte[] read() {
		byte[] r = frame(0x02, 214);
		put(r, 72, ssid);
		put(r, 104, password);
		put(r, 136, cloudHost);
		r[200] = (byte) cloudPort;
		r[201] = (byte) (cloudPort >> 8);
		put(r, 204, mac);
		return r;
	}

	/** The networks it sees, 33 bytes each. */
	private byte[] scan() {
		byte[] r = frame(0x04, 33 * networks.size());
		int at = 8;
		for (Map.Entry<String, Integer> network : networks.entrySet()) {
			put(r, at, network.getKey());
			r[at + 32] = (byte) (int) network.getValue();
			at += 33;
		}
		return r;
	}

	/** Takes the network, password and cloud from the frame and joins, or refuses a network it does not see. */
	private synchronized byte[] write(byte[] frame) {
		String name = text(frame, 72, 32);
		byte[] r = frame(0x03, 0);
		if (frame.length < 204 || !networks.containsKey(name)) {
			r[4] = 0x01;
			return r;
		}
		cloudHost = text(frame, 136, 64);
		cloudPort = (frame[200] & 0xFF) | ((frame[201] & 0xFF) << 8);
		join(name, text(frame, 104, 32));
		return r;
	}

	private static byte[] frame(int order, int length) {
		byte[] r = new byte[8 + length + 2];
		r[0] = (byte) 0xBB;
		r[2] = (byte) order;
		r[6] = (byte) length;
		r[7] = (byte) (length >> 8);
		return r;
	}

	/** UTF-8 text up to the first 00. */
	private static String text(byte[] frame, int at, int max) {
		int end = at;
		while (end < at + max && frame[end] != 0) {
			end++;
		}
		return new String(frame, at, end - at, StandardCharsets.UTF_8);
	}

	private synchronized void closeAp() {
		close(ap);
	}
}
