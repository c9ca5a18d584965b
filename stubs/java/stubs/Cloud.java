/*
 * Stand-in for the cloud server the app talks to: the dispatcher on <galdarix.domain>:7001 that names the session
 * server, and the session server itself (SMS code, login, heartbeat, family-group check, download and upload, leaving
 * a family, and the relay of device commands to the sockets). The real server commands other machines and is not
 * rebuilt; this plain stand-in speaks the app's FE frames, keeps real state (issued codes, groups with members and
 * sockets, open sessions, attached sockets) and computes every answer from what it was sent.
 *
 * Choices the app's code leaves open:
 * - the session server listens on the dispatcher's address, on a port the system picks;
 * - a code is 6 random digits, kept per phone until the next one is asked for (the last one stays valid, as the
 *   service logs in again with the stored one), shown in the log as "Cloud: code for <phone> is <code>" and readable
 *   with code(phone);
 * - the caller's phone is taken from [7..14] of every frame that carries one, and from the login text;
 * - a heartbeat is answered with a length-13 frame (the app skips it);
 * - download rows go devgroup first, then ctrluser, then devlist; dates are "yyyy-MM-dd HH:mm:ss", otherinfo and
 *   devaddr are empty, a socket's password is 123456 and its type 01 (as the app stores a socket it adds itself).
 * - energy history ('G'): each socket's counter is recorded from the read-all replies the relay passes on (or given
 *   by energy()), and a period's use per hour, day or month is computed from those records (see history()).
 * - app version ('_'): answered with the newest version given by appVersion(), the day it was given (yyyyMd) and
 *   its release notes; the app does the comparison. With none given, '_' gets no answer.
 * - upload ('C'): the rows from Oper to Succ are staged per session and only Succ is answered (0x44); a group the
 *   phone made (LOCAL...) gets the ID "G<phone>" ("-2", "-3"... added while taken), a stored group has its rows
 *   replaced; refused: a phone that is not the stored group's creator, or (for LOCAL) a phone already in a family.
 * - leaving ('E'): the member's row goes; the creator is refused.
 * Orders that the stand-in does not take yet are logged and get no answer. Others add their order as a case in
 * handle() calling a method of their own.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Cloud implements Closeable {

	public static final int DISPATCHER_PORT = 7001;
	public static final Charset TEXT = Charset.forName("gb2312");
	private static final byte[] HEAD = { (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x69 };
	private static final byte FINAL = 0x16;

	/** A family group: its row, its members (username, tel, adddate, otherinfo) and its sockets (devsn, devpasswd,
	 * devtype, devname, devaddr, initdate, otherinfo), in the column order of the app's tables after groupid. */
	protected static class Group {
		String id, name, createDate, creator, other = "";
		final List<String[]> members = new ArrayList<>();
		final List<String[]> sockets = new ArrayList<>();
	}

	/** One open connection of the app to the session server. */
	protected class Session {
		final Socket socket;
		final OutputStream out;
		volatile String phone;
		List<String> rows = new ArrayList<>();
		/** The upload in progress on this connection, or null. */
		Upload upload;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/** Sends one frame in one write, so that the app reads it whole. */
		void send(byte[] frame) {
			synchronized (this) {
				try {
					out.write(frame);
					out.flush();
				} catch (IOException e) {
					close(socket);
				}
			}
		}
	}

	protected final Map<String, Group> groups = new LinkedHashMap<>();
	protected final Map<String, String> codes = new ConcurrentHashMap<>();
	protected final List<Session> sessions = new CopyOnWriteArrayList<>();
	protected final Map<String, Function<byte[], byte[]>> devices = new ConcurrentHashMap<>();
	/** Each socket's energy counter over time: devSn -> time (ms) -> Wh. */
	protected final Map<String, TreeMap<Long, Double>> energy = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private final ServerSocket dispatcher;
	private final ServerSocket sessionServer;
	private volatile boolean closed;

	/** Starts on the address the app resolves (galdarix.domain, loopback by default). */
	public Cloud() throws IOException {
		this(System.getProperty("galdarix.domain", "127.0.0.1"));
	}

	public Cloud(String host) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		dispatcher = listen(new InetSocketAddress(address, DISPATCHER_PORT));
		sessionServer = listen(new InetSocketAddress(address, 0));
		accept(dispatcher, true);
		accept(sessionServer, false);
		log("dispatcher on " + host + ":" + DISPATCHER_PORT + ", sessions on port " + sessionServer.getLocalPort());
	}

	// ---- state given by the test or the launcher ----

	/** Adds a family group created by the phone creatorTel. */
	public synchronized void group(String groupId, String name, String creatorTel) {
		Group group = new Group();
		group.id = groupId;
		group.name = name;
		group.createDate = now();
		group.creator = creatorTel;
		groups.put(groupId, group);
	}

	/** Adds a member to a group. */
	public synchronized void member(String groupId, String name, String tel) {
		groups.get(groupId).members.add(new String[] { name, tel, now(), "" });
	}

	/** Adds a socket, by its ID text "0001" + MAC, to a group. */
	public synchronized void socket(String groupId, String devSn, String name) {
		groups.get(groupId).sockets.add(new String[] { devSn, "123456", "01", name, "", now(), "" });
	}

	/** Makes a new code for the phone, as the '=' request does; it replaces the phone's earlier code. */
	public String issueCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		log("code for " + phone + " is " + code);
		return code;
	}

	/** The last code issued to the phone, or null. */
	public String code(String phone) {
		return codes.get(phone);
	}

	/**
	 * Attaches a socket for the relay (S12): device commands for devSn go to the function, and the reply frame it
	 * returns (or null for none) goes to every open session whose phone is in a group holding that socket.
	 */
	public void attach(String devSn, Function<byte[], byte[]> device) {
		devices.put(devSn.toUpperCase(Locale.ROOT), device);
	}

	// ---- dispatch per order ----

	protected void handle(Session session, byte[] frame) {
		String phone = phone(frame);
		if (phone != null) {
			session.phone = phone;
		}
		switch (frame[6]) {
		case '=':
			dynamicPassword(session, frame);
			break;
		case '?':
			login(session, frame);
			break;
		case 0x01:
			heartbeat(session, frame);
			break;
		case 'A':
			group(session, frame);
			break;
		case ' ':
		case '!':
		case '%':
		case '&':
			relay(session, frame);
			break;
		case 'G':
			history(session, frame);
			break;
		case '_':
			appVersion(session, frame);
			break;
		case 'C':
			upload(session, frame);
			break;
		case 'E':
			leave(session, frame);
			break;
		default:
			log("no answer to order 0x" + Integer.toHexString(frame[6] & 0xFF));
		}
	}

	/** S1: the dispatcher names the session server. */
	private byte[] sessionAddress() {
		byte[] body = new byte[18];
		byte[] ip = sessionServer.getInetAddress().getHostAddress().getBytes(TEXT);
		System.arraycopy(ip, 0, body, 0, ip.length);
		body[16] = (byte) sessionServer.getLocalPort();
		body[17] = (byte) (sessionServer.getLocalPort() >> 8);
		return frame(0x69, body);
	}

	/** S2: '=' "phone|ANDROID|imei" makes a code for that phone. */
	private void dynamicPassword(Session session, byte[] frame) {
		String phone = text(frame).split("\\|")[0];
		issueCode(phone);
		session.send(reply(0x3E, phone, new byte[] { 1 }));
	}

	/** S3: '?' "phone|code|ANDROID|imei" is accepted with the code issued to that phone. */
	private void login(Session session, byte[] frame) {
		String[] fields = text(frame).split("\\|");
		boolean ok = fields.length > 1 && fields[1].equals(codes.get(fields[0]));
		if (ok) {
			session.phone = fields[0];
		}
		log("login " + fields[0] + (ok ? " accepted" : " refused"));
		session.send(reply(0x40, fields[0], new byte[] { (byte) (ok ? 1 : 0) }));
	}

	/** S4: a length-13 answer, which the app skips. */
	private void heartbeat(Session session, byte[] frame) {
		byte[] body = new byte[12];
		System.arraycopy(frame, 7, body, 0, 8);
		session.send(frame(0x02, body));
	}

	/** S6-S8: 'A' Oper|CheckGroup, Oper|DownloadGroup and Cont|n. */
	private synchronized void group(Session session, byte[] frame) {
		String[] fields = text(frame).split("\\|");
		String answer;
		if (fields[0].equals("Oper") && fields[1].equals("CheckGroup")) {
			Group group = groupOf(fields[2]);
			answer = "Oper|CheckGroup|" + fields[2] + "|"
					+ (group == null ? "NONEGROUP" : group.id + "|" + group.creator);
		} else if (fields[0].equals("Oper") && fields[1].equals("DownloadGroup")) {
			Group group = groupOf(fields[2]);
			if (group == null) {
				answer = "Fail|ERROR:NONEGROUP";
			} else if (group.id.equals(fields[3]) && feature(group).equals(fields[4])) {
				answer = "Succ";
			} else {
				session.rows = rows(group);
				answer = "Oper|DownloadGroup";
			}
		} else if (fields[0].equals("Cont")) {
			int n = Integer.parseInt(fields[1]);
			answer = n <= session.rows.size() ? session.rows.get(n - 1) : "Succ";
		} else {
			log("no answer to A " + text(frame));
			return;
		}
		log("A " + text(frame) + " -> " + answer);
		session.send(reply(0x42, session.phone, answer));
	}

	/** S12: a device command goes to the attached socket, and its reply to the group's sessions. */
	private void relay(Session session, byte[] frame) {
		String devSn = hex(frame, 15, 8);
		Function<byte[], byte[]> device = devices.get(devSn);
		if (device == null) {
			log("no socket " + devSn + " attached");
			return;
		}
		byte[] reply = device.apply(frame);
		if (reply != null) {
			fromDevice(devSn, reply);
		}
	}

	/** Sends a socket's frame to every open session whose phone is in a group holding that socket. */
	public void fromDevice(String devSn, byte[] frame) {
		recordEnergy(devSn, frame);
		for (Session session : sessions) {
			if (session.phone != null && sharesSocket(session.phone, devSn)) {
				session.send(frame);
			}
		}
	}

	// ---- energy history (S11, and the records of S12) ----

	/**
	 * Records a socket's energy counter (Wh) at a time (ms). The relay records the counter of every read-all reply
	 * it passes on; a test or the launcher may give earlier records.
	 */
	public void energy(String devSn, long time, double wh) {
		TreeMap<Long, Double> records = energy.computeIfAbsent(devSn.toUpperCase(Locale.ROOT), k -> new TreeMap<>());
		synchronized (records) {
			records.put(time, wh);
		}
	}

	/** A 0x91 read-all reply ([27]=20) carries the counter in Wh after the tag 26 at [57]: [58..61], a float high
	 * byte first. */
	private void recordEnergy(String devSn, byte[] frame) {
		if ((frame[6] & 0xFF) == 0x91 && frame.length > 62 && frame[27] == 0x20 && frame[57] == 0x26) {
			energy(devSn, System.currentTimeMillis(), ByteBuffer.wrap(frame, 58, 4).getFloat());
		}
	}

	/**
	 * S11: 'G' "HistoryData|sn|25|T|date|1" gets "HistoryData|sn|25|T|date|k@v,k@v,..." with the socket's use per
	 * slot of that period in kWh x 10 (the app shows v/10 kWh), from its recorded counter: DAY by the hours 1..24
	 * ("H:00", hour H running from H-1 to H o'clock), MON by the days, YEAR by the months. A slot's use is the counter
	 * at its end less the counter at its start (or at the first record, if that is later); a slot has one when the
	 * records reach into it, and a DAY slot only once they reach its end. A DAY whose newest record lies inside an
	 * hour ends with "H:mm" for that record: the use from the start of hour H to it, from which the app takes the
	 * hour in progress.
	 */
	private void history(Session session, byte[] frame) {
		String[] fields = text(frame).split("\\|");
		String type = fields[3], date = fields[4];
		boolean day = type.equals("DAY");
		ChronoUnit slot = day ? ChronoUnit.HOURS : type.equals("MON") ? ChronoUnit.DAYS : ChronoUnit.MONTHS;
		LocalDateTime start = LocalDate.parse(date + (day ? "" : type.equals("MON") ? "01" : "0101"),
				DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
		LocalDateTime end = day ? start.plusDays(1) : type.equals("MON") ? start.plusMonths(1) : start.plusYears(1);
		TreeMap<Long, Double> records = energy.getOrDefault(fields[1].toUpperCase(Locale.ROOT), new TreeMap<>());
		StringBuilder data = new StringBuilder();
		synchronized (records) {
			int k = 1;
			for (LocalDateTime a = start; a.isBefore(end); a = a.plus(1, slot), k++) {
				long from = millis(a), to = millis(a.plus(1, slot));
				if (!records.isEmpty() && records.firstKey() < to && records.lastKey() >= (day ? to : from)) {
					use(data, day ? k + ":00" : String.valueOf(k), records, from, to);
				}
			}
			if (day && !records.isEmpty() && records.lastKey() >= millis(start) && records.lastKey() < millis(end)) {
				LocalDateTime last = LocalDateTime.ofInstant(Instant.ofEpochMilli(records.lastKey()), ZoneId.systemDefault());
				LocalDateTime hour = last.truncatedTo(ChronoUnit.HOURS);
				if (last.getHour() > 0 && last.isAfter(hour)) {
					use(data, last.getHour() + ":" + String.format("%02d", last.getMinute()), records,
							millis(hour.minusHours(1)), records.lastKey());
				}
			}
		}
		String answer = "HistoryData|" + fields[1] + "|25|" + type + "|" + date + "|" + data;
		log("G " + text(frame) + " -> " + answer);
		session.send(reply(0x48, session.phone, answer));
	}

	/** Appends "key@v", v being the counter's growth from from to to in kWh x 10 (Wh / 100). */
	private static void use(StringBuilder data, String key, TreeMap<Long, Double> records, long from, long to) {
		Map.Entry<Long, Double> first = records.floorEntry(from);
		double wh = records.floorEntry(to).getValue() - (first != null ? first : records.firstEntry()).getValue();
		data.append(data.length() == 0 ? "" : ",").append(key).append('@')
				.append(String.format(Locale.ROOT, "%.1f", wh / 100));
	}

	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	// ---- app version (S5) ----

	/** The newest app version: version, the day it was given (yyyyMd), release notes. */
	private volatile String[] newestApp;

	/** Gives the newest app version and its release notes (no '|' in them, the notes not empty). */
	public void appVersion(String version, String notes) {
		newestApp = new String[] { version, new SimpleDateFormat("yyyyMd", Locale.ROOT).format(new Date()), notes };
	}

	/** S5: '_' "version|yyyyMd|ANDROID" gets 0x7F "newest|date|notes". */
	private void appVersion(Session session, byte[] frame) {
		String[] newest = newestApp;
		if (newest == null) {
			log("no app version given for _ " + text(frame));
			return;
		}
		String answer = String.join("|", newest);
		log("_ " + text(frame) + " -> " + answer);
		session.send(reply(0x7F, session.phone, answer));
	}

	// ---- upload and leaving (S9, S10) ----

	/** An upload in progress on a session: the group ID and phone its Oper frame names, and the rows sent since. */
	protected static class Upload {
		String groupId, phone;
		String[] group;
		final List<String[]> members = new ArrayList<>();
		final List<String[]> sockets = new ArrayList<>();
	}

	/**
	 * S9: 'C' "Oper|UploadGroup|gid|phone", then "Cont|ctrluser|...", "Cont|devgroup|...", "Cont|devlist|..." rows
	 * (quoted values), then "Succ" (or "CANL"). Only the Succ frame is answered: 0x44 "Succ|UploadGroup|<groupId>"
	 * or "Fail|<reason>".
	 */
	private synchronized void upload(Session session, byte[] frame) {
		String[] fields = text(frame).split("\\|");
		Upload upload = session.upload;
		if (fields[0].equals("Oper") && fields.length > 3) {
			upload = new Upload();
			upload.groupId = fields[2];
			upload.phone = fields[3];
			session.upload = upload;
		} else if (upload == null) {
			log("no upload begun for C " + text(frame));
		} else if (fields[0].equals("Cont") && fields.length > 2) {
			String[] v = literals(fields[2]);
			if (fields[1].equals("ctrluser")) {
				upload.members.add(new String[] { v[1], v[2], v[3], v[4] });
			} else if (fields[1].equals("devgroup")) {
				upload.group = v;
			} else if (fields[1].equals("devlist")) {
				upload.sockets.add(Arrays.copyOfRange(v, 1, 8));
			}
		} else if (fields[0].equals("Succ") || fields[0].equals("CANL")) {
			session.upload = null;
			if (fields[0].equals("Succ")) {
				String answer = store(upload);
				log("upload of " + upload.groupId + " by " + upload.phone + " -> " + answer);
				session.send(reply(0x44, session.phone, answer));
			}
		}
	}

	/**
	 * Stores an upload: a group the phone made itself (LOCAL...) gets an ID of its own, "G" + the phone (with "-n"
	 * added while that is taken); an uploaded group replaces the rows of the stored one. Refused: a phone that is not
	 * the stored group's creator, an unknown group, and a phone-made group from a phone already in a family.
	 */
	private String store(Upload upload) {
		Group group;
		if (upload.groupId.startsWith("LOCAL")) {
			Group own = groupOf(upload.phone);
			if (own != null) {
				return "Fail|" + upload.phone + " IS ALREADY IN FAMILY " + own.id;
			}
			group = new Group();
			group.id = "G" + upload.phone;
			for (int n = 2; groups.containsKey(group.id); n++) {
				group.id = "G" + upload.phone + "-" + n;
			}
			group.creator = upload.phone;
			group.createDate = now();
			group.name = "";
		} else {
			group = groups.get(upload.groupId);
			if (group == null) {
				return "Fail|ERROR:NONEGROUP";
			}
			if (!upload.phone.equals(group.creator)) {
				return "Fail|ONLY THE CREATOR MAY CHANGE THE FAMILY";
			}
		}
		if (upload.group != null) {
			group.name = upload.group[1];
			group.createDate = upload.group[2].isEmpty() ? group.createDate : upload.group[2];
			group.other = upload.group[4];
		}
		group.members.clear();
		group.members.addAll(upload.members);
		group.sockets.clear();
		group.sockets.addAll(upload.sockets);
		groups.put(group.id, group);
		return "Succ|UploadGroup|" + group.id;
	}

	/** The stored members of a group as "name tel", or null for no such group. */
	public synchronized List<String> members(String groupId) {
		Group group = groups.get(groupId);
		if (group == null) {
			return null;
		}
		List<String> members = new ArrayList<>();
		for (String[] member : group.members) {
			members.add(member[0] + " " + member[1]);
		}
		return members;
	}

	/** The values of a row "'v0','v1',...": quoted, a doubled quote standing for one. */
	private static String[] literals(String row) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < row.length(); i++) {
			char c = row.charAt(i);
			if (c == '\'' && quoted && i + 1 < row.length() && row.charAt(i + 1) == '\'') {
				value.append(c);
				i++;
			} else if (c == '\'') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				values.add(value.toString());
				value.setLength(0);
			} else if (quoted) {
				value.append(c);
			}
		}
		values.add(value.toString());
		return values.toArray(new String[0]);
	}

	/** S10: 'E' "phone|gid|ANDROID" takes the phone out of the group's members; the creator may not leave. */
	private synchronized void leave(Session session, byte[] frame) {
		String[] fields = text(frame).split("\\|");
		Group group = groups.get(fields.length > 1 ? fields[1] : "");
		String answer;
		if (group != null && fields[0].equals(group.creator)) {
			answer = "Fail|THE CREATOR CANNOT LEAVE THE FAMILY";
		} else if (group == null || !group.members.removeIf(member -> member[1].equals(fields[0]))) {
			answer = "Fail|" + fields[0] + " IS NOT IN THIS FAMILY";
		} else {
			answer = "SUCC";
		}
		log("E " + text(frame) + " -> " + answer);
		session.send(reply(0x46, session.phone, answer));
	}

	// ---- state look-ups ----

	/** The group the phone created or is a member of, or null. */
	protected synchronized Group groupOf(String phone) {
		for (Group group : groups.values()) {
			if (phone.equals(group.creator)) {
				return group;
			}
			for (String[] member : group.members) {
				if (phone.equals(member[1])) {
					return group;
				}
			}
		}
		return null;
	}

	private synchronized boolean sharesSocket(String phone, String devSn) {
		Group group = groupOf(phone);
		if (group != null) {
			for (String[] socket : group.sockets) {
				if (socket[0].equalsIgnoreCase(devSn)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The group's fingerprint as MainApplication.getGroupFeatureCode makes it: 4 bytes, each string's bytes XORed
	 * in 4-byte blocks (zero-padded), over the group ID, every socket ID and every member phone; 8 upper-case hex. */
	protected static String feature(Group group) {
		byte[] code = new byte[4];
		xor(code, group.id);
		for (String[] socket : group.sockets) {
			xor(code, socket[0]);
		}
		for (String[] member : group.members) {
			xor(code, member[1]);
		}
		return hex(code, 0, 4);
	}

	private static void xor(byte[] code, String text) {
		byte[] bytes = text.getBytes(TEXT);
		for (int i = 0; i < bytes.length; i++) {
			code[i % 4] ^= bytes[i];
		}
	}

	/** The download rows "Cont|table|v0,v1,..." with SQL literal values. */
	private static List<String> rows(Group group) {
		List<String> rows = new ArrayList<>();
		rows.add("Cont|devgroup|" + values(group.id, group.name, group.createDate, group.creator, group.other));
		for (String[] member : group.members) {
			rows.add("Cont|ctrluser|" + values(group.id, member[0], member[1], member[2], member[3]));
		}
		for (String[] s : group.sockets) {
			rows.add("Cont|devlist|" + values(group.id, s[0], s[1], s[2], s[3], s[4], s[5], s[6]));
		}
		return rows;
	}

	private static String values(String... values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			text.append(text.length() == 0 ? "" : ",").append('\'').append(value.replace("'", "''")).append('\'');
		}
		return text.toString();
	}

	// ---- frames ----

	/** An FE frame: FE FE FE 69, length (low, high) counting from the order to before the final 16, order, body, 16. */
	public static byte[] frame(int order, byte[] body) {
		int length = body.length + 1;
		byte[] frame = new byte[length + 7];
		System.arraycopy(HEAD, 0, frame, 0, 4);
		frame[4] = (byte) length;
		frame[5] = (byte) (length >> 8);
		frame[6] = (byte) order;
		System.arraycopy(body, 0, frame, 7, body.length);
		frame[frame.length - 1] = FINAL;
		return frame;
	}

	/** A cloud reply: [7..14] the phone in BCD, [15..22] FF x 8, then the data. */
	public static byte[] reply(int order, String phone, byte[] data) {
		byte[] body = new byte[16 + data.length];
		System.arraycopy(bcd(phone), 0, body, 0, 8);
		for (int i = 8; i < 16; i++) {
			body[i] = (byte) 0xFF;
		}
		System.arraycopy(data, 0, body, 16, data.length);
		return frame(order, body);
	}

	/** A cloud text reply (gb2312 text from [23]). */
	public static byte[] reply(int order, String phone, String text) {
		return reply(order, phone, text.getBytes(TEXT));
	}

	/**
	 * A phone as 8 BCD bytes: the digits two per byte, a 0 put first for an odd count, at the end (so 2 zero bytes
	 * come before an 11- or 12-digit phone).
	 */
	public static byte[] bcd(String phone) {
		byte[] bytes = new byte[8];
		if (phone != null) {
			String digits = phone.length() % 2 == 1 ? "0" + phone : phone;
			for (int i = 0; i < digits.length() / 2; i++) {
				bytes[8 - digits.length() / 2 + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
			}
		}
		return bytes;
	}

	/** The phone in [7..14] of a frame, or null when it holds none. */
	public static String phone(byte[] frame) {
		String digits = hex(frame, 7, 8).replaceFirst("^0+", "");
		return digits.isEmpty() ? null : digits;
	}

	/** The text of a frame: from [23] to before the final 16, without the trailing zero bytes some requests carry. */
	public static String text(byte[] frame) {
		int end = frame.length - 1;
		while (end > 23 && frame[end - 1] == 0) {
			end--;
		}
		return end > 23 ? new String(frame, 23, end - 23, TEXT) : "";
	}

	/** Upper-case hex of bytes [from, from+count). */
	public static String hex(byte[] bytes, int from, int count) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			text.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return text.toString();
	}

	/** Reads the next FE frame from the stream, or null at its end. */
	public static byte[] read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int matched = 0;
		while (matched < 4) {
			int b = data.read();
			if (b < 0) {
				return null;
			}
			matched = b == (HEAD[matched] & 0xFF) ? matched + 1 : b == 0xFE ? matched : 0;
		}
		int low = data.readUnsignedByte();
		int high = data.readUnsignedByte();
		int length = low | high << 8;
		byte[] frame = new byte[length + 7];
		System.arraycopy(HEAD, 0, frame, 0, 4);
		frame[4] = (byte) low;
		frame[5] = (byte) high;
		data.readFully(frame, 6, length + 1);
		return frame;
	}

	// ---- connections ----

	private static ServerSocket listen(InetSocketAddress address) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(address);
		return server;
	}

	private void accept(ServerSocket server, boolean isDispatcher) {
		thread(() -> {
			while (!closed) {
				try {
					Socket socket = server.accept();
					thread(() -> serve(socket, isDispatcher));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private void serve(Socket socket, boolean isDispatcher) {
		Session session = null;
		try {
			InputStream in = socket.getInputStream();
			if (!isDispatcher) {
				session = new Session(socket);
				sessions.add(session);
			}
			byte[] frame;
			while ((frame = read(in)) != null) {
				if (isDispatcher) {
					if (frame[6] == 'h') {
						socket.getOutputStream().write(sessionAddress());
					}
				} else {
					handle(session, frame);
				}
			}
		} catch (IOException | RuntimeException e) {
			if (!closed) {
				log("connection ended: " + e);
			}
		} finally {
			if (session != null) {
				sessions.remove(session);
			}
			close(socket);
		}
	}

	private static void thread(Runnable run) {
		Thread thread = new Thread(run, "cloud");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	protected static void log(String text) {
		System.out.println("Cloud: " + text);
	}

	@Override
	public void close() {
		closed = true;
		close(dispatcher);
		close(sessionServer);
		for (Session session : sessions) {
			close(session.socket);
		}
	}
}
