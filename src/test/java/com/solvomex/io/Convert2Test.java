package com.solvomex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Convert2Test {

	@Test
	public void intoBytesIsLittleEndianAndRoundTrips() {
		// Lowest byte first: 0x12345678 is stored as 78 56 34 12.
		assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, Convert2.intoBytes(0x12345678));
		assertEquals(0x12345678, Convert2.bytes4toInt(Convert2.intoBytes(0x12345678)));
	}

	@Test
	public void negativeNumberKeepsItsSignBytes() {
		// -2 is 0xFFFFFFFE, so its bytes are FE FF FF FF. MIN_VALUE checks that the top bit
		// survives the round trip.
		assertArrayEquals(new byte[] {-2, -1, -1, -1}, Convert2.intoBytes(-2));
		assertEquals(-2, Convert2.bytes4toInt(new byte[] {-2, -1, -1, -1}));
		assertEquals(Integer.MIN_VALUE, Convert2.bytes4toInt(Convert2.intoBytes(Integer.MIN_VALUE)));
	}
}
