/*
 * Gathers stateless helpers: OS detection, the log folder, the fixed text charset, hex and
 * little-endian conversions, XML text checks, port-name regexes, and host:port parsing. None of
 * them keeps state between calls.
 */
package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the service.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Charset of SA text fields and of the XML the service writes: a single-byte Cyrillic charset,
     * as text fields of the terminals are.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("windows-1251");

    public enum OSType {
        WINDOWS, LINUX, ANDROID, OTHER
    }

    private Utils() {
    }

    public static OSType getOSType() {
        // Android reports os.name "Linux", so its VM is checked first.
        if ("Dalvik".equals(System.getProperty("java.vm.name"))) return OSType.ANDROID;
        String os = System.getProperty("os.name", "").toLowerCase();
        // For example, "Windows 10" lowercases to a match, while "Mac OS X" falls through to
        // OTHER.
        if (os.startsWith("windows")) return OSType.WINDOWS;
        if (os.startsWith("linux")) return OSType.LINUX;
        return OSType.OTHER;
    }

    public static Charset defaultCharset() {
        return DEFAULT_CHARSET;
    }

    /**
     * Folder of the log files: "log" in the working folder, in the temporary folder on Android
     * (its working folder is "/").
     */
    public static String getLogFolder() {
        String base = System.getProperty(getOSType() == OSType.ANDROID ? "java.io.tmpdir" : "user.dir");
        return base + File.separator + "log";
    }

    /**
     * @param hex pairs of hex digits, e.g. "0A1b"
     * @throws NumberFormatException on an odd length or a non-hex digit
     */
    public static byte[] HexToBin(String hex) {
        if (hex.length() % 2 != 0) throw new NumberFormatException("Odd length of hex string " + hex);
        byte[] bin = new byte[hex.length() / 2];
        for (int i = 0; i < bin.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, and the check
            // below rejects it. For example, "0A1b" gives {0x0A, 0x1B}.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new NumberFormatException("Not a hex string " + hex);
            bin[i] = (byte) (high << 4 | low);
        }
        return bin;
    }

    /**
     * @param data      bytes to write, null gives ""
     * @param separator text between two bytes, or null
     * @param length    number of bytes from the start, negative for all
     * @param prefix    text before each byte (e.g. "0x"), or null
     * @return upper-case hex digits, two per byte
     */
    public static String binToHex(byte[] data, String separator, int length, String prefix) {
        if (data == null) return "";
        // A negative length, or one larger than the array, means the whole array.
        int count = (length < 0 || length > data.length) ? data.length : length;
        StringBuilder builder = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0 && separator != null) builder.append(separator);
            if (prefix != null) builder.append(prefix);
            // The byte is sign-extended by the shift, so the mask is needed. For example, 0xAB is
            // -85, and -85 >> 4 is -6, which masked gives 0xA and selects 'A'.
            builder.append(HEX_DIGITS[data[i] >> 4 & 0x0f]).append(HEX_DIGITS[data[i] & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * @return the bytes as hex separated by spaces, for logs
     */
    public static String byteToHexString(byte[] data) {
        return binToHex(data, " ", -1, null);
    }

    /**
     * Reads an unsigned little-endian number, e.g. {0x2C, 0x01} gives 300.
     */
    public static int binToInt(byte[] data, int offset, int length) {
        int value = 0;
        // The loop runs from the last byte down, so the last byte ends up highest. For {0x2C,
        // 0x01}: 0x01, then 0x01 << 8 | 0x2C = 300. A length of 4 with a top byte of 0x80 or more
        // gives a negative int. With a longer length, only the last four bytes read remain.
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * @return true when every character may stand in XML 1.0 text and none is the replacement
     * character of an undecodable byte
     */
    public static boolean checkXMLText(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The range stops at 0xFFFC, so the replacement character 0xFFFD and the
            // non-characters 0xFFFE and 0xFFFF fail. Other control characters below 0x20 fail too.
            boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFC);
            if (!valid) return false;
        }
        return true;
    }

    /**
     * Regex that matches exactly this port's name as /dev lists it and as jssc matches it: the name
     * after the last '/', e.g. "/dev/ttyUSB9" gives one matching "ttyUSB9" and not "ttyUSB90",
     * and "COM5" gives one matching "COM5". A null name gives a regex that matches no port.
     */
    public static String createRegexByPortName(String portName) {
        // Without a '/', lastIndexOf gives -1, so the whole name is kept. Pattern.quote makes
        // every character literal, and the anchors prevent partial matches.
        String name = portName == null ? "" : portName.substring(portName.lastIndexOf('/') + 1);
        return "^" + Pattern.quote(name) + "$";
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * @return true for "host" + separator + "port" with a non-empty host and a port 1..65535
     */
    public static boolean isInetAddress(String address, String separator) {
        if (address == null) return false;
        // The limit -1 keeps a trailing empty part, so "host:" gives two parts with an empty port,
        // which fails. "a:b:c" gives three parts and fails as well.
        String[] parts = address.split(Pattern.quote(separator), -1);
        if (parts.length != 2 || parts[0].trim().isEmpty()) return false;
        // The port is not trimmed, so " 80" fails to parse and gives -1. The range check also
        // rejects 0 and the -1 returned for a non-number.
        int port = tryParseInt(parts[1]);
        return port > 0 && port <= 0xFFFF;
    }

    /**
     * @throws ParseException when the address is not "host" + separator + "port"
     */
    public static InetSocketAddress parseInetSocketAddress(String address, String separator)
            throws ParseException {
        if (!isInetAddress(address, separator)) throw new ParseException("Incorrect address " + address, 0);
        String[] parts = address.split(Pattern.quote(separator));
        // The split here needs no limit, because isInetAddress has already checked the shape.
        // InetSocketAddress tries to resolve the host name and keeps it unresolved if resolution
        // fails.
        return new InetSocketAddress(parts[0].trim(), Integer.parseInt(parts[1]));
    }

    /**
     * @return the first line of the file, or null when it cannot be read
     */
    public static String readOneLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // This also gives null for an empty file, since readLine returns null at the end of
            // the stream. FileReader decodes with the platform charset, not defaultCharset().
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the number, or -1 when the value is null or not a number
     */
    public static int tryParseInt(String value) {
        try {
            // Integer.parseInt throws NumberFormatException on null as well. The text "-1" also
            // gives -1, so callers use only ranges that exclude it.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
