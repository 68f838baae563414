package model;

import util.ByteUtils;

/**
 * Model names from the model code of the device's flag record. The legacy and the extended record
 * layouts number their models apart, so each gets its own prefix: code 0x07 is "L07" or "E07".
 */
public abstract class DeviceModels {

    public static String fromLegacyCode(byte code) {
        return "L" + ByteUtils.toHex(new byte[]{code});
    }

    public static String fromExtendedCode(byte code) {
        return "E" + ByteUtils.toHex(new byte[]{code});
    }
}
