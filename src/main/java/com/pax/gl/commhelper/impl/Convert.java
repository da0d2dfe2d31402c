/*
 * Singleton with two byte helpers: reading a little-endian 32-bit int and rendering bytes as hex
 * text.
 */
package com.pax.gl.commhelper.impl;

/**
 * Byte conversions for protocol fields and logs.
 */
class Convert {
	enum EEndian {
		LITTLE_ENDIAN
	}

	private static final Convert instance = new Convert();

	static Convert getInstance() {
		return instance;
	}

	/**
	 * @return the 4 bytes at offset as an int, least significant byte first
	 */
	int intFromByteArray(byte[] data, int offset, EEndian endian) {
		int ret = 0;
		for (int i = 0; i < 4; i++) {
			// Builds from the byte at offset+3 down to the byte at offset, so bytes 01 02 03 04
			// give 0x04030201; the endian argument is not read.
			ret = (ret << 8) | (data[offset + 3 - i] & 0xff);
		}
		return ret;
	}

	/**
	 * @return the bytes as upper-case hex digits, "" for null
	 */
	String bcdToStr(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString().toUpperCase();
	}
}
