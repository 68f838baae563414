package app.bluetooth;

/**
 * Address and advertised name of a device found by a scan.
 */
public class DeviceInfo {
    private final String address;
    private final String name;

    public DeviceInfo(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
