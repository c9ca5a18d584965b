package com.galdarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The byte rules the frames rest on: hex text, two-byte lengths, the weekday byte of a timer
 * rule and the reading and version decoders.
 */
public class DataConverterTest {

	private final DataConverter dc = DataConverter.getInstance();

	@Test
	public void hexTextBothWays() {
		assertEquals("0a", dc.bytesToHexString((byte) 0x0A));
		assertEquals("AA", dc.bytesToHexString((byte) 0xAA).toUpperCase());
		// a MAC loses its spaces the way SocketCommunication.receiveSetTactics strips them
		byte[] mac = dc.hexStringToBytes("accf2300000000ab");
		assertArrayEquals(new byte[] { (byte) 0xAC, (byte) 0xCF, 0x23, 0, 0, 0, 0, (byte) 0xAB }, mac);
		assertEquals("ACCF2300000000AB", dc.bytesToHexString(mac).toUpperCase().trim().replace(" ", ""));
		assertNull(dc.hexStringToBytes(""));
		assertNull(dc.bytesToHexString(new byte[0]));
	}

	@Test
	public void twoByteLengthsAreLowByteFirstAndUnsigned() {
		byte[] length = dc.intToBytes(300);
		// 300 is 0x012C, held low byte first as 0x2C, 0x01.
		assertEquals(300, dc.bytesToInt(length[0], length[1]));
		assertEquals(0x2C, dc.byteToInt(length[0]));
		// Unsigned: 0xFF reads as 255, not -1.
		assertEquals(255, dc.byteToInt((byte) 0xFF));
		// Years go high byte first, unlike intToBytes: 2024 is 0x07E8.
		assertArrayEquals(new byte[] { 0x07, (byte) 0xE8 }, dc.intToBytesForYear(2024));
	}

	@Test
	public void weekdayWeightsBecomeOneByte() {
		// "[1,7]" (Monday and Sunday) is "2,128" after MainApplication.algorithmRule
		assertEquals((byte) 0x82, dc.tactics_algorithm("2,128"));
		// every day, Monday..Sunday
		assertEquals((byte) 0xFE, dc.tactics_algorithm("2,4,8,16,32,64,128"));
	}

	@Test
	public void readingsAreBigEndianFloats() {
		// IEEE 754 single precision: 0x435C8000 is 1.72265625 × 2^7 = 220.5.
		assertEquals("220.5", String.valueOf(dc.voltageAndCurrentAndRateAndPower(new byte[] { 0x43, 0x5C, (byte) 0x80, 0 })));
		assertEquals("0.0", String.valueOf(dc.voltageAndCurrentAndRateAndPower(new byte[4])));
		assertEquals(1.25f, dc.electric(new byte[] { 0x3F, (byte) 0xA0, 0, 0 }), 0f);
	}

	@Test
	public void deviceVersionComparesInTheOtaLayout() {
		byte[] version = { 1, 2, 10, 3 };
		assertEquals("1.2.10.3", dc.bytesToHexStringForVersion(version));
		// Each byte is written in decimal and read back as hex digits, so 10 becomes 0x10 and 1,
		// 2, 10, 3 gives 0x01021003.
		assertEquals(0x01021003L, dc.toLong(dc.bytesToHexStringForVersionByte(version)));
		// Big-endian: 0x0102 = 258.
		assertEquals(258L, dc.toLong(new byte[] { 0, 0, 1, 2 }));
	}
}
