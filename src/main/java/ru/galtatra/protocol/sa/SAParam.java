/*
 * Parses a packet's field area into an EnumMap keyed by field number, and measures the fields back
 * for building a packet. Reading goes through init(data, offset, length) and writing through the
 * put methods; getSize() gives the byte count the fields take in a packet. Byte arrays are stored
 * and returned without copying, except in init(), which copies each value out of the packet
 * buffer.
 */
package ru.galtatra.protocol.sa;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * The field set of one SA message. Values are kept as bytes; strings are encoded and decoded with
 * Utils.defaultCharset(). An empty value is never stored, since a packet cannot carry a 0-length
 * field.
 */
public class SAParam {

    /**
     * SA field numbers. The ordinal is the number sent in the packet and in the XML id attribute,
     * so the numbering is contiguous from 0 and every value fits one byte. The numbers of the named
     * fields are this build's choice (the code fixes only SAF_02_NOT_USED = 2); the SAF_NN_NOT_USED
     * constants are fields the service does not read, carried through by number.
     */
    public enum ID {
        SAF_00_NOT_USED,
        SAF_TRX_ADD_AMOUNT, // 1
        SAF_02_NOT_USED, SAF_03_NOT_USED, SAF_04_NOT_USED, SAF_05_NOT_USED, SAF_06_NOT_USED,
        SAF_07_NOT_USED, SAF_08_NOT_USED, SAF_09_NOT_USED, SAF_10_NOT_USED, SAF_11_NOT_USED,
        SAF_12_NOT_USED, SAF_13_NOT_USED, SAF_14_NOT_USED, SAF_15_NOT_USED, SAF_16_NOT_USED,
        SAF_17_NOT_USED, SAF_18_NOT_USED, SAF_19_NOT_USED, SAF_20_NOT_USED, SAF_21_NOT_USED,
        SAF_22_NOT_USED, SAF_23_NOT_USED, SAF_24_NOT_USED,
        SAF_OPER_ID, // 25
        SAF_STAN, // 26
        SAF_TERMINAL_ID, // 27
        SAF_28_NOT_USED, SAF_29_NOT_USED, SAF_30_NOT_USED, SAF_31_NOT_USED, SAF_32_NOT_USED,
        SAF_33_NOT_USED, SAF_34_NOT_USED, SAF_35_NOT_USED, SAF_36_NOT_USED, SAF_37_NOT_USED,
        SAF_38_NOT_USED,
        SAF_RESULT, // 39
        SAF_40_NOT_USED, SAF_41_NOT_USED, SAF_42_NOT_USED, SAF_43_NOT_USED, SAF_44_NOT_USED,
        SAF_45_NOT_USED, SAF_46_NOT_USED, SAF_47_NOT_USED, SAF_48_NOT_USED, SAF_49_NOT_USED,
        SAF_50_NOT_USED, SAF_51_NOT_USED, SAF_52_NOT_USED, SAF_53_NOT_USED, SAF_54_NOT_USED,
        SAF_55_NOT_USED, SAF_56_NOT_USED, SAF_57_NOT_USED, SAF_58_NOT_USED, SAF_59_NOT_USED,
        SAF_60_NOT_USED, SAF_61_NOT_USED, SAF_62_NOT_USED, SAF_63_NOT_USED,
        SAF_CMD_MODE1, // 64
        SAF_CMD_MODE2, // 65
        SAF_MODELNO, // 66
        SAF_CARD_TIMEOUT, // 67
        SAF_FORCED_REQUEST, // 68
        SAF_FORCED_RESPONSE; // 69

        /**
         * Inserting or reordering a constant shifts every later number on the wire and in the XML.
         */
        public int getValue() {
            return ordinal();
        }
    }

    /**
     * So a field takes 3 bytes plus its data; the two-byte length can express at most 65535 data
     * bytes.
     */
    private static final int FIELD_HEAD_SIZE = 3; // id, length low, length high

    /**
     * EnumMap iterates in field-number order, so toString() lists the fields by ascending number.
     */
    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean isEmpty(ID id) {
        return !fields.containsKey(id);
    }

    /**
     * @return the value as text, or null when the field is absent
     */
    public String getString(ID id) {
        byte[] value = fields.get(id);
        return value == null ? null : new String(value, Utils.defaultCharset());
    }

    /**
     * @return the value as a number, or a negative value when the field is absent or not numeric
     */
    public int getInteger(ID id) {
        return Utils.tryParseInt(getString(id));
    }

    /**
     * @return the stored bytes, or null when the field is absent
     */
    public byte[] getBytes(ID id) {
        // Returns the stored array itself, so a change to it changes the field.
        return fields.get(id);
    }

    /**
     * A null or empty value is not stored.
     */
    public void putString(ID id, String value) {
        if (value != null && !value.isEmpty()) fields.put(id, value.getBytes(Utils.defaultCharset()));
    }

    public void putInteger(ID id, int value) {
        // Stored as decimal text, e.g. 7 becomes "7" and -1 becomes "-1"; getInteger() reads it
        // back through the same text.
        putString(id, Integer.toString(value));
    }

    /**
     * A null or empty value is not stored.
     */
    public void putBytes(ID id, byte[] value) {
        // The array itself is kept, so the caller must not change it afterwards; a later put for
        // the same id replaces the value.
        if (value != null && value.length > 0) fields.put(id, value);
    }

    /**
     * @return the size of the fields in a packet: 3 header bytes plus the data of each field
     */
    public int getSize() {
        int size = 0;
        // Example: fields of 4 and 10 bytes give 3 + 4 + 3 + 10 = 20.
        for (byte[] value : fields.values()) size += FIELD_HEAD_SIZE + value.length;
        return size;
    }

    /**
     * Replaces the content with the fields of data[offset, offset + length), each as an id byte, a
     * two-byte little-endian length and the data.
     *
     * @throws IllegalArgumentException when a field overruns the range or its id is unknown
     */
    public void init(byte[] data, int offset, int length) {
        clear();
        int end = offset + length;
        int pos = offset;
        while (pos < end) {
            // Checked before the length is read, so a buffer ending inside a header is rejected
            // rather than read past its end.
            if (pos + FIELD_HEAD_SIZE > end)
                throw new IllegalArgumentException("SA field header truncated at " + pos);
            // Masked so that ids 128 to 255 stay positive and fall to the unknown-id check.
            int id = data[pos] & 0xff;
            int len = Utils.binToInt(data, pos + 1, 2);
            pos += FIELD_HEAD_SIZE;
            if (pos + len > end)
                throw new IllegalArgumentException("SA field " + id + " overruns the data");
            // The 70 constants cover ids 0 to 69, and anything higher is rejected. After any of
            // these exceptions the set keeps the fields read before the bad one.
            if (id >= ID.values().length)
                throw new IllegalArgumentException("Unknown SA field " + id);
            // Copied out so the set does not share the packet buffer. A zero-length field is
            // dropped by putBytes, and a repeated id keeps the last value.
            putBytes(ID.values()[id], Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
        }
    }

    /**
     * Replaces the content of target with the fields of this set.
     */
    public void copy(SAParam target) {
        // The byte arrays are shared with target, not copied; the maps themselves stay separate.
        target.fields.clear();
        target.fields.putAll(fields);
    }

    public void clear() {
        fields.clear();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            String text = new String(field.getValue(), Utils.defaultCharset());
            // The text is shown when checkXMLText() accepts it, otherwise the bytes are shown in
            // hex.
            builder.append(" [").append(field.getKey().getValue()).append("] = '")
                    .append(Utils.checkXMLText(text) ? text : Utils.byteToHexString(field.getValue()))
                    .append('\'');
        }
        return builder.toString();
    }
}
