/*
 * Holds the latest device list and notifies observers each time setDevices replaces it.
 */
package app.bluetooth;

import java.util.List;
import java.util.Observable;

public class DeviceListNotifier extends Observable {
    private List devices;

    public synchronized List getDevices() {
        return devices;
    }

    synchronized void setDevices(List devices) {
        this.devices = devices;
        setChanged();
        notifyObservers();
    }
}
