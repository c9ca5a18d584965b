package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Stands in for the Wi-Fi smart socket (the device itself, which is not rebuilt here): one object per simulated
 * socket, each on its own loopback address (127.0.0.2, .3, ...). It keeps a relay, readings that follow the relay
 * (the load's power and current flow only while it is on), an energy counter that grows by power x time while on,
 * and a clock. It serves (PROTOCOL.md §2.3-2.5, §4.3):
 * - UDP discovery on galdarix.udp.address:8090 (one listener for all sockets): a datagram starting BB 00 0A gets
 *   one 51-byte reply per started socket, each with its own IP and MAC; as separate devices' replies would, they come
 *   in an order that changes with each request (the started sockets rotated by one per request), so an app that
 *   reads only the first reply finds every socket within a few requests;
 * - timer rules: '%' stores the rule block it carries (0x95), '&' answers with the stored block (0x96);
 * - the LAN channel on its address, port 10000: BB envelopes (BB 00 06 00 00 00 LL LL <FE frame> 00 00, the length
 *   low byte first) are unwrapped, the FE frame goes to handle(), the reply goes back as a bare FE frame.
 * handle() is also what the cloud stand-in calls for device commands that come through it; a socket that is not
 * started, or is stopped, is off the network and off the cloud: it answers nothing.
 * It also keeps the power-loss memory flag and the firmware version: read with '!' [31]=14 / 02 (answer 0x91), the
 * memory set with ' ' [31]=14 (answer 0x90); the OTA library stand-in sets the version with ' ' [31]=02.
 * Choices: the 4-byte readings are IEEE-754 floats, high byte first (as DataConverter decodes them); the 0x91 value
 * blocks carry the tags 21 (voltage), 22 (current), 23 (power), 24 (frequency), 25 (energy in kWh x10) and 26 (energy,
 * Wh); the reply frames carry the socket's ID at [7..14] and the request's [7..14] (the phone) at [15..22].
 */
public class Plug {

	public static final int PORT = 10000;
	public static final int UDP_PORT = 8090;

	private static final List<Plug> STARTED = new ArrayList<>();
	private static DatagramSocket discovery;
	/** How far the next discovery request's replies are rotated. */
	private static int turn;

	public final String mac;
	public final String ip;
	public final byte[] id = new byte[8];
	public volatile boolean relay;
	public volatile boolean bound = true;
	public volatile float voltage = 220f;
	public volatile float frequency = 50f;
	/** The load's power in W while the relay is on. */
	public volatile float load;
	private double energyWh;
	private long energyAt = System.currentTimeMillis();
	/**
	 * The timer rules as the app sends and reads them (PROTOCOL.md §2.3 TACTICS_ITEM): 01, the record count, month,
	 * day, then per rule an open record AA and a close record 55 of 5 bytes (weekday byte, hour, minute, AA/55 on).
	 */
	public volatile byte[] tactics = { 0x01, 0, 0, 0 };
	private LocalDateTime clock = LocalDateTime.now();
	private long clockAt = System.currentTimeMillis();

	private ServerSocket server;
	private final List<Socket> connections = new ArrayList<>();

	/** mac as "AC:CF:23:00:00:01"; ip its own loopback address; load in W; energyWh the counter's start. */
	public Plug(String mac, String ip, float load, double energyWh) {
		this.mac = mac;
		this.ip = ip;
		this.load = load;
		this.energyWh = energyWh;
		id[1] = 0x01;
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			id[2 + i] = (byte) Integer.parseInt(parts[i], 16);
		}
	}

	/** The ID as the app stores it: "0001" + the MAC without ':'. */
	public String devSn() {
		return "0001" + mac.replace(":", "");
	}

	public synchronized double energyWh() {
		count();
		return energyWh;
	}

	public synchronized LocalDateTime clock() {
		return clock.plusNanos((System.currentTimeMillis() - clockAt) * 1000000L);
	}

	public float power() {
		return relay ? load : 0f;
	}

	public float current() {
		return relay ? load / voltage : 0f;
	}

	/** One device command (an FE frame, the device ID at [15..22]); the reply frame, or null for none. */
	public synchronized byte[] handle(byte[] frame) {
		if (frame.length < 23 || !Arrays.equals(Arrays.copyOfRange(frame, 15, 23), id) || !started()) {
			return null;
		}
		switch (frame[6]) {
		case 0x20:
			return set(frame);
		case 0x21:
			return read(frame);
		case 0x24:
			setClock(frame);
			return null;
		case 0x25:
			return saveTactics(frame);
		case 0x26:
			return readTactics(frame);
		default:
			return null;
		}
	}

	/** ' ': [31] selects what to set, [32] the value. */
	protected byte[] set(byte[] frame) {
		switch (frame[31]) {
		case 0x20:
			count();
			relay = frame[32] == (byte) 0xAA;
			return reply(0x90, frame, 0, 0, 0, 0, 0x20, relay ? 0xAA : 0x55, 0, 0, 0);
		case 0x14:
			return setMemory(frame);
		case 0x02:
			return setVersion(frame);
		default:
			return null;
		}
	}

	/** '!': [31] selects what to read. */
	protected byte[] read(byte[] frame) {
		switch (frame[31]) {
		case (byte) 0xFF:
			count();
			ByteBuffer data = ByteBuffer.allocate(39);
			data.put(new byte[4]).put((byte) 0x20).put((byte) (relay ? 0xAA : 0x55)).put(new byte[3]);
			data.put((byte) 0x21).putFloat(voltage);
			data.put((byte) 0x22).putFloat(current());
			data.put((byte) 0x23).putFloat(power());
			data.put((byte) 0x24).putFloat(frequency);
			data.put((byte) 0x25).putFloat((float) (energyWh / 100));
			data.put((byte) 0x26).putFloat((float) energyWh);
			return reply(0x91, frame, data.array());
		case 0x14:
			return reply(0x91, frame, 0, 0, 0, 0, 0x14, remember ? 0xAA : 0x00, 0, 0, 0);
		case 0x02:
			return reply(0x91, frame, 0, 0, 0, 0, 0x02, version[0], version[1], version[2], version[3]);
		default:
			return null;
		}
	}

	/** '%': [23..] a rule block (01, the record count, month, day, then 5-byte records), stored; no records clears. */
	protected byte[] saveTactics(byte[] frame) {
		tactics = Arrays.copyOfRange(frame, 23, 27 + 5 * (frame[24] & 0xFF));
		return reply(0x95, frame, new byte[0]);
	}

	/** '&': the stored rule block after the ID. */
	protected byte[] readTactics(byte[] frame) {
		return reply(0x96, frame, tactics);
	}

	/** '$': [23..24] the year (high byte first), [25..29] month, day, hour, minute, second. */
	protected void setClock(byte[] frame) {
		clock = LocalDateTime.of(((frame[23] & 0xFF) << 8) | (frame[24] & 0xFF), frame[25], frame[26], frame[27],
				frame[28], frame[29]);
		clockAt = System.currentTimeMillis();
	}

	/** Power-loss memory: whether the relay comes back as it was after a power cut. */
	public volatile boolean remember;
	/**
	 * The firmware version: OTA type, major, minor, build, each a number 0..99 (DataConverter's layout). It starts at
	 * the ready version the pom gives the OTA library stand-in (1.2.10.3), so a socket needs no upgrade unless a test
	 * gives it an older one.
	 */
	public volatile byte[] version = { 1, 2, 10, 3 };

	/** ' ' with [31]=14: [32] AA sets the memory on, 00 off; answers 0x90 with [27]=14, [28] the flag. */
	protected byte[] setMemory(byte[] frame) {
		remember = frame[32] == (byte) 0xAA;
		return reply(0x90, frame, 0, 0, 0, 0, 0x14, remember ? 0xAA : 0x00, 0, 0, 0);
	}

	/**
	 * ' ' with [31]=02: [32..35] the new firmware version, which only the OTA library stand-in (stubs/fjshlib.c) sends
	 * when it upgrades this socket; answers 0x90 with [27]=02, [28..31] the version now.
	 */
	protected byte[] setVersion(byte[] frame) {
		version = Arrays.copyOfRange(frame, 32, 36);
		return reply(0x90, frame, 0, 0, 0, 0, 0x02, version[0], version[1], version[2], version[3]);
	}

	/** Adds the energy used since the last count. */
	protected void count() {
		long now = System.currentTimeMillis();
		energyWh += power() * (now - energyAt) / 3600000.0;
		energyAt = now;
	}

	/** A reply frame: order, this ID at [7..14], the request's [7..14] at [15..22], body from [23], 00 x4, 16. */
	protected byte[] reply(int order, byte[] request, int... body) {
		byte[] b = new byte[body.length];
		for (int i = 0; i < body.length; i++) {
			b[i] = (byte) body[i];
		}
		return reply(order, request, b);
	}

	protected byte[] reply(int order, byte[] request, byte[] body) {
		return Cloud.frame(order, ByteBuffer.allocate(20 + body.length).put(id).put(request, 7, 8).put(body).array());
	}

	/** The 51-byte discovery reply, or null when this socket does not answer. */
	protected byte[] discoveryReply() {
		byte[] r = new byte[51];
		r[0] = (byte) 0xBB;
		r[2] = 0x0A;
		r[3] = (byte) 0x80;
		put(r, 8, ip);
		put(r, 24, mac);
		r[50] = (byte) (bound ? 0xAA : 0x00);
		return r;
	}

	/** Opens the LAN channel and joins the discovery listener. */
	public Plug start() throws IOException {
		// the previous test's socket on this address may still be closing: wait for it a little
		for (int tries = 1;; tries++) {
			try {
				server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(ip, PORT));
				break;
			} catch (java.net.BindException e) {
				if (tries == 30) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		thread("plug-" + ip, this::accept);
		synchronized (STARTED) {
			STARTED.add(this);
			if (discovery == null) {
				discovery = new DatagramSocket(null);
				discovery.setReuseAddress(true);
				discovery.bind(new InetSocketAddress(System.getProperty("galdarix.udp.address", "127.0.0.1"), UDP_PORT));
				final DatagramSocket socket = discovery;
				thread("plug-discovery", () -> discover(socket));
			}
		}
		return this;
	}

	private boolean started() {
		synchronized (STARTED) {
			return STARTED.contains(this);
		}
	}

	public void stop() {
		synchronized (STARTED) {
			STARTED.remove(this);
		}
		close(server);
		synchronized (connections) {
			for (Socket s : connections) {
				close(s);
			}
			connections.clear();
		}
	}

	/** Stops every started socket and the discovery listener. */
	public static void stopAll() {
		List<Plug> plugs;
		synchronized (STARTED) {
			plugs = new ArrayList<>(STARTED);
			if (discovery != null) {
				discovery.close();
				discovery = null;
			}
		}
		for (Plug p : plugs) {
			p.stop();
		}
	}

	private void accept() {
		try {
			while (true) {
				final Socket s = server.accept();
				synchronized (connections) {
					connections.add(s);
				}
				thread("plug-lan-" + ip, () -> serve(s, () -> true, e -> handle(Arrays.copyOfRange(e, 8, e.length - 2))));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/**
	 * Answers the envelopes on a connection while open holds: [8-byte head][length from [6..7], low byte first][2
	 * bytes]; answer gets the whole envelope and gives the reply, or null for none.
	 */
	static void serve(Socket s, BooleanSupplier open, Function<byte[], byte[]> answer) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (open.getAsBoolean()) {
				byte[] head = new byte[8];
				in.readFully(head);
				byte[] envelope = Arrays.copyOf(head, 8 + ((head[6] & 0xFF) | ((head[7] & 0xFF) << 8)) + 2);
				in.readFully(envelope, 8, envelope.length - 8);
				byte[] reply = answer.apply(envelope);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			close(s);
		}
	}

	private static void discover(DatagramSocket socket) {
		byte[] buf = new byte[1500];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (p.getLength() < 3 || buf[0] != (byte) 0xBB || buf[1] != 0 || buf[2] != 0x0A) {
					heardByAll(Arrays.copyOf(buf, p.getLength()));
					continue;
				}
				List<Plug> plugs;
				synchronized (STARTED) {
					plugs = new ArrayList<>(STARTED);
				}
				Collections.rotate(plugs, -turn++);
				for (Plug plug : plugs) {
					byte[] r = plug.discoveryReply();
					if (r != null) {
						socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					}
				}
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/** Another datagram on the discovery port (one-key setup shares it): every started socket hears it. */
	private static void heardByAll(byte[] datagram) {
		List<Plug> plugs;
		synchronized (STARTED) {
			plugs = new ArrayList<>(STARTED);
		}
		for (Plug plug : plugs) {
			plug.heard(datagram);
		}
	}

	/** A datagram on the discovery port that is not a discovery request; a socket on its network ignores it. */
	protected void heard(byte[] datagram) {
	}

	static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Writes text (UTF-8) into a frame from at. */
	static void put(byte[] frame, int at, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, frame, at, b.length);
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
