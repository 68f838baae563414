package scanner;

import app.bluetooth.BluetoothScanner;
import app.dfu.DfuControl;
import app.protocol.ConnectionController;
import app.session.SessionController;
import ble.BleConnection;
import status.StatusSource;

/**
 * The Bluetooth side of the app, as App joins it: the one link to the door drive and the parts
 * that talk over it, and the scanner of the device list.
 */
public class Scanner {

    private final BleConnection pairingManager;
    private final SessionController tokenStore;
    private final DfuControl dfuControl;
    private final StatusSource statusSource;
    private final ConnectionController eventSource;
    private final BluetoothScanner devices;

    public Scanner(BleConnection pairingManager, SessionController tokenStore, DfuControl dfuControl,
                   StatusSource statusSource, ConnectionController eventSource, BluetoothScanner devices) {
        this.pairingManager = pairingManager;
        this.tokenStore = tokenStore;
        this.dfuControl = dfuControl;
        this.statusSource = statusSource;
        this.eventSource = eventSource;
        this.devices = devices;
    }

    public BleConnection getPairingManager() {
        return pairingManager;
    }

    public SessionController getTokenStore() {
        return tokenStore;
    }

    public DfuControl getDfuControl() {
        return dfuControl;
    }

    public StatusSource getStatusSource() {
        return statusSource;
    }

    public ConnectionController getEventSource() {
        return eventSource;
    }

    public BluetoothScanner getDevices() {
        return devices;
    }
}
