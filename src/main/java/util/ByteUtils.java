package util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte and hex helpers for the device protocol. Multi-byte values are big-endian and unsigned.
 */
public abstract class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static byte[] slice(byte[] source, int offset, int length) {
        return Arrays.copyOfRange(source, offset, offset + length);
    }

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static int readUInt16(byte[] bytes) {
        return (unsignedByte(bytes[0]) << 8) | unsignedByte(bytes[1]);
    }

    public static long readUInt32(byte[] bytes) {
        return ((long) readUInt16(slice(bytes, 0, 2)) << 16) | readUInt16(slice(bytes, 2, 2));
    }

    public static String toAsciiString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte hexToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    /** Upper-case hex, two digits a byte: {0x00, 0xA7} gives "00A7". */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[unsignedByte(bytes[i]) >> 4];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /** Hex digits of either case, two a byte. */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hexToByte(hex.substring(2 * i, 2 * i + 2));
        }
        return bytes;
    }
}
