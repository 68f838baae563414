/*
 * Turns a version reply into a Version made from its bytes 1 to 3, each read unsigned, and holds
 * it until clear or the next load.
 */
package app.dfu;

import util.ByteUtils;

import java.util.Arrays;

import app.version.Version;

class FirmwareVersionReader {
    private Version version;

    private byte[] trimHeader(byte[] data) {
        // Drops byte 0; the caller checks that length is at least 4, so indexes 1 to 3 exist.
        return Arrays.copyOfRange(data, 1, 4);
    }

    /**
     * Bytes 1 to 3 are major, minor, nano, so {x, 1, 2, 3} gives 1.2.3.
     */
    private void parseVersion(byte[] data) {
        final int nano = ByteUtils.unsignedByte(data[2]);
        final int minor = ByteUtils.unsignedByte(data[1]);
        final int major = ByteUtils.unsignedByte(data[0]);
        version = new Version(major, minor, nano);
    }

    void load(byte[] data) {
        parseVersion(trimHeader(data));
    }

    Version getVersion() {
        return version;
    }

    void clear() {
        version = null;
    }
}
