/*
 * Computes the two-byte CRC of a byte range bit by bit, without a lookup table.
 */
package ru.galtatra.util;

/**
 * CRC-16 of SA packets: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, bits taken
 * most significant first, no final XOR).
 */
public class CrcHelper {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL = 0xFFFF;

    private CrcHelper() {
    }

    /**
     * @return two bytes, the high byte first as it is sent
     */
    public static byte[] GetCrc16Msb(byte[] data, int offset, int length) {
        int crc = INITIAL;
        // Each byte is XORed into the top of the register, and eight shifts fold in the
        // polynomial. The mask after each byte drops the bits shifted past 16. As a check, ASCII
        // "123456789" gives {0x29, 0xB1}, and length 0 gives {0xFF, 0xFF}.
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
