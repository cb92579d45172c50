/*
 * Immutable holder that encodes an int as a base-128 byte sequence, lowest group first, one to
 * five bytes long.
 */
package com.ralvivan.support.uhf.util;

/**
 * A non-negative int in 7-bit groups, the lowest group first; every byte but the last has bit 7
 * set. 129 is 81 01.
 */
public final class VarInt {
	private final int value;

	private VarInt(int value) {
		this.value = value;
	}

	public static VarInt of(int value) {
		return new VarInt(value);
	}

	public byte[] toBytes() {
		// Counts the 7-bit groups needed. 300 has bits above the first seven, so n becomes 2 and
		// the bytes are AC 02.
		int n = 1;
		while (n < 5 && (value >>> (7 * n)) != 0)
			n++;
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) ((value >>> (7 * i)) & 0x7F);
			if (i < n - 1)
				bytes[i] |= 0x80;
		}
		return bytes;
	}
}
