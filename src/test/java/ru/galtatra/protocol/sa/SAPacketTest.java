/*
 * Checks the SA packet encoding both ways: sale() fills an SAParam with an integer, three binary
 * bytes, a 300-byte value and two empty values; packetRoundTrip builds a packet with
 * SADecoder.makePacket, checks its header, field order and CRC, and reads it back with
 * SAParam.init. The other tests cover an empty SAParam, lengths that cut a field short, a
 * non-numeric integer and the CRC's check value.
 */
package ru.galtatra.protocol.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.CrcHelper;

/**
 * The SA packet that jobs 2 to 4 carry: SADecoder.makePacket builds it from an SAParam and
 * SAParam.init reads its fields back; the SAParam rules and the packet's CRC.
 */
public class SAPacketTest {
    private static final byte[] BINARY = {0, (byte) 0xFF, 0x0D};

    private static SAParam sale() {
        SAParam param = new SAParam();
        param.putInteger(SAParam.ID.SAF_OPER_ID, 1);
        param.putBytes(SAParam.ID.SAF_04_NOT_USED, BINARY);
        byte[] receipt = new byte[300]; // a length above one byte
        Arrays.fill(receipt, (byte) 'r');
        param.putBytes(SAParam.ID.SAF_FORCED_RESPONSE, receipt);
        param.putString(SAParam.ID.SAF_STAN, ""); // empty values are not stored
        param.putString(SAParam.ID.SAF_RESULT, null);
        return param;
    }

    private static SADecoder decoder() {
        return new SADecoder(new TcpClient(), new DeviceParameters(), "test");
    }

    @Test
    public void packetRoundTrip() {
        SAParam param = sale();
        // Each stored field takes a 3-byte header (id and 2-byte little-endian length) plus its
        // value, and the two empty values add nothing: 4 + 6 + 303 = 313.
        assertEquals(3 + 1 + 3 + BINARY.length + 3 + 300, param.getSize());
        byte[] packet = decoder().makePacket(param);
        int size = param.getSize();
        // STX and two length bytes come before the fields and two CRC bytes after them: 313 + 5 =
        // 318.
        assertEquals(size + 5, packet.length);
        // The length is little-endian: 313 is 0x0139, so the bytes after STX are 0x39 and 0x01.
        assertArrayEquals(new byte[]{SADecoder.STX, (byte) size, (byte) (size >> 8)}, Arrays.copyOf(packet, 3));
        assertArrayEquals(new byte[]{4, (byte) BINARY.length, 0}, Arrays.copyOfRange(packet, 3, 6)); // lowest id first
        // The CRC covers STX, the length and the fields, the first size + 3 bytes, and ends the
        // packet.
        assertArrayEquals(CrcHelper.GetCrc16Msb(packet, 0, size + 3), Arrays.copyOfRange(packet, size + 3, size + 5));

        SAParam read = new SAParam();
        // A value set before init must be gone after it, so init replaces all fields; the loop
        // below would fail on SAF_STAN otherwise.
        read.putString(SAParam.ID.SAF_STAN, "from an earlier packet");
        // Offset 3 skips STX and the length; size covers the fields alone.
        read.init(packet, 3, size);
        for (SAParam.ID id : SAParam.ID.values())
            assertArrayEquals(id.name(), param.getBytes(id), read.getBytes(id));
        assertEquals(1, read.getInteger(SAParam.ID.SAF_OPER_ID));
    }

    @Test
    public void badFieldsAreRefused() {
        SADecoder decoder = decoder();
        // An SAParam with no fields gives no packet and leaves DATA_ERROR as the decoder's error.
        assertNull(decoder.makePacket(new SAParam()));
        assertEquals(DecodeStates.DATA_ERROR, decoder.getError());

        byte[] packet = decoder.makePacket(sale());
        int size = packet.length - 5;
        // Example: size - 1 = 312 leaves the 300-byte value one byte short; 2 bytes cannot hold a
        // 3-byte field header.
        for (int length : new int[]{size - 1, 2}) { // the last field overruns; a header cut short
            try {
                new SAParam().init(packet, 3, length);
                fail("accepted " + length + " bytes");
            } catch (IllegalArgumentException e) {
                // SADecoder.receiveSA answers PACKET_ERROR
            }
        }
        SAParam text = new SAParam();
        text.putString(SAParam.ID.SAF_OPER_ID, "x");
        // Text that is not a number reads back as a negative integer.
        assertTrue(text.getInteger(SAParam.ID.SAF_OPER_ID) < 0);
    }

    @Test
    public void crcCheckValue() {
        assertArrayEquals(new byte[]{0x29, (byte) 0xB1},
                CrcHelper.GetCrc16Msb("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9)); // CRC-16/CCITT-FALSE
    }
}
