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

    private final BleConnection connection;
    private final SessionController sessionController;
    private final DfuControl dfuControl;
    private final StatusSource statusSource;
    private final ConnectionController eventSource;
    private final BluetoothScanner deviceScanner;

    public Scanner(BleConnection connection, SessionController sessionController, DfuControl dfuControl,
                   StatusSource statusSource, ConnectionController eventSource, BluetoothScanner deviceScanner) {
        this.connection = connection;
        this.sessionController = sessionController;
        this.dfuControl = dfuControl;
        this.statusSource = statusSource;
        this.eventSource = eventSource;
        this.deviceScanner = deviceScanner;
    }

    public BleConnection getConnection() {
        return connection;
    }

    public SessionController getSessionController() {
        return sessionController;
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

    public BluetoothScanner getDeviceScanner() {
        return deviceScanner;
    }
}
