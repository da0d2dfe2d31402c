package com.pax.gl.commhelper.impl;

/**
 * Byte conversions for protocol fields and logs.
 */
class Convert {
	enum EEndian {
		LITTLE_ENDIAN, BIG_ENDIAN
	}

	private static final Convert instance = new Convert();

	static Convert getInstance() {
		return instance;
	}

	/**
	 * @return the 4 bytes at offset as an int
	 */
	int intFromByteArray(byte[] data, int offset, EEndian endian) {
		int ret = 0;
		for (int i = 0; i < 4; i++) {
			int b = data[offset + (endian == EEndian.LITTLE_ENDIAN ? 3 - i : i)] & 0xff;
			ret = (ret << 8) | b;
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
