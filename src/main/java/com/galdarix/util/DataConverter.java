package com.galdarix.util;

/**
 * Byte and text conversions for the frames exchanged with the server and the sockets.
 * Two-byte values (lengths, ports) are little-endian: the first byte is the low byte.
 */
public class DataConverter {

	private static DataConverter instance = null;

	public DataConverter() {

	}

	public static DataConverter getInstance() {
		if (instance == null) {
			instance = new DataConverter();
		}
		return instance;
	}

	/**
	 * One byte as two lower-case hex digits, zero-padded: 0x0A gives "0a".
	 * @param src
	 * @return
	 */
	public String bytesToHexString(byte src) {
		String hv = Integer.toHexString(src & 0xFF);
		// toHexString drops leading zeros, so 0x0A would be "a" without padding.
		if (hv.length() < 2) {
			hv = "0" + hv;
		}
		return hv;
	}

	/**
	 * Bytes as hex text, two digits and one space per byte: {0x01,0xAB} gives "01 ab ".
	 * The variant without spaces is MainApplication.bytesToHexStringTrim.
	 * @param src
	 * @return null when src is null or empty
	 */
	public String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Every byte is followed by a space, including the last.
			stringBuilder.append(bytesToHexString(src[i])).append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * Hex text to bytes, two digits per byte: a 16-digit devSn gives 8 bytes.
	 * @param hexString
	 * @return null when hexString is null or empty
	 */
	public byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// An odd last digit is ignored: "ABC" gives one byte. A non-hex pair throws
		// NumberFormatException.
		int length = hexString.length() / 2;
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			d[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return d;
	}

	/**
	 * Unsigned byte value: 0xFF gives 255.
	 */
	public int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Two-byte value, low byte first: (0x2C,0x01) gives 300.
	 */
	public int bytesToInt(byte low, byte high) {
		// The masks stop sign extension: without them a low byte of 0xFF would give -1.
		return (low & 0xFF) | ((high & 0xFF) << 8);
	}

	/**
	 * The int as 4 bytes, low byte first; callers take [0] and [1] as a two-byte length.
	 */
	public byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low 8 bits of each shift: 300 gives 2C 01 00 00.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/**
	 * The year as 2 bytes, high byte first: 2024 gives 07 E8.
	 */
	public byte[] intToBytesForYear(int year) {
		byte[] b = new byte[2];
		b[0] = (byte) (year >> 8);
		b[1] = (byte) year;
		return b;
	}

	/**
	 * ORs the weekday weights from MainApplication.algorithmRule into one byte: "2,128" gives 0x82.
	 * Bit n is weekday n, 1..7 being Monday..Sunday (read back by MainApplication.getRule).
	 * @param rule
	 * @return
	 */
	public byte tactics_algorithm(String rule) {
		int code = 0;
		String[] strs = rule.split(",");
		for (int i = 0; i < strs.length; i++) {
			// OR, not sum, so a weekday listed twice still sets only its one bit; weights above
			// 255 lose their high bits at the cast.
			code |= Integer.parseInt(strs[i].trim());
		}
		return (byte) code;
	}

	/**
	 * Readings: every 4-byte measurement (voltage, current, power, frequency, and the energy
	 * counter read by electric) is an IEEE-754 single-precision float, big-endian (high byte first).
	 */
	public float voltageAndCurrentAndRateAndPower(byte[] src) {
		// The int cast keeps the 32 bits read: 3F 80 00 00 gives 1.0f.
		return Float.intBitsToFloat((int) toLong(src));
	}

	/**
	 * Energy counter, same encoding as the readings above; callers divide by 1000 or 10.
	 */
	public float electric(byte[] src) {
		return Float.intBitsToFloat((int) toLong(src));
	}

	/**
	 * The device's version: 4 bytes OTA type, major, minor, build, each a number 0..99, written in
	 * decimal and joined with ".": 01 02 0A 03 gives "1.2.10.3" (the first digit is the OTA type).
	 * @param src
	 * @return
	 */
	public String bytesToHexStringForVersion(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		for (int i = 0; i < src.length; i++) {
			if (i > 0) {
				stringBuilder.append(".");
			}
			stringBuilder.append(src[i] & 0xFF);
		}
		return stringBuilder.toString();
	}

	/**
	 * Device version bytes to the OTA layout, where each byte's hex text is the decimal part (see
	 * MainApplication.bytesToHexStringForOtaVersion): 01 02 0A 03 gives 01 02 10 03, so that
	 * toLong of it compares with Fjshlib.OtaGetReadyVersion.
	 * @param src
	 * @return
	 */
	public byte[] bytesToHexStringForVersionByte(byte[] src) {
		byte[] b = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			// Each byte's decimal text is read as hex: 0x0A gives "10", giving 0x10. Only holds
			// for bytes 0..99.
			b[i] = (byte) Integer.parseInt(String.valueOf(src[i] & 0xFF), 16);
		}
		return b;
	}

	/**
	 * Bytes to long, high byte first, the inverse of MainApplication.toByteArray: 00 00 01 02 gives 258.
	 */
	public long toLong(byte[] src) {
		long value = 0;
		for (int i = 0; i < src.length; i++) {
			// High byte first; with more than 8 bytes only the last 8 are kept.
			value = (value << 8) | (src[i] & 0xFF);
		}
		return value;
	}
}
