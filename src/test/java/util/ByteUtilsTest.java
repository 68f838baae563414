/*
 * Checks the hex and big-endian helpers of ByteUtils.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void hexIsUpperCaseOutAndEitherCaseIn() {
        assertEquals("00A7FF", ByteUtils.toHex(new byte[] {0x00, (byte) 0xA7, (byte) 0xFF}));
        assertArrayEquals(new byte[] {(byte) 0xCC, (byte) 0xAA}, ByteUtils.fromHex("ccAA"));
        assertEquals((byte) 0x9F, ByteUtils.hexToByte("9f"));
    }

    @Test
    public void readsBigEndianUnsignedValues() {
        byte[] bytes = {0x01, (byte) 0xFF, (byte) 0xFE, (byte) 0x80, 0x41, 0x42};
        assertEquals(255, ByteUtils.unsignedByte(bytes[1]));
        // Bytes FF FE from index 1 read as 0xFFFE; four bytes from there read as 0xFFFE8041, kept
        // positive in a long.
        assertEquals(0xFFFE, ByteUtils.readUInt16(ByteUtils.slice(bytes, 1, 2)));
        assertEquals(0xFFFE8041L, ByteUtils.readUInt32(ByteUtils.slice(bytes, 1, 4)));
        // Bytes 41 42 read as ASCII give AB.
        assertEquals("AB", ByteUtils.toAsciiString(ByteUtils.slice(bytes, 4, 2)));
    }
}
