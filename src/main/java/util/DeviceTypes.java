package util;

/**
 * The device type, byte 1 of every readout reply, names the readout protocol the device speaks:
 * 0 the legacy records, 1 the extended records, 2 the extended records read by one combined
 * request. Any other type has no protocol (-1).
 */
public abstract class DeviceTypes {

    public static int protocolCode(byte type) {
        int code = ByteUtils.unsignedByte(type);
        return code <= 2 ? code : -1;
    }

    /** Example: type 0x01 gives "Type 01, protocol 1". */
    public static String deviceInfo(byte type) {
        return "Type " + ByteUtils.toHex(new byte[]{type}) + ", protocol " + protocolCode(type);
    }
}
