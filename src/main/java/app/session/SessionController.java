package app.session;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import util.ByteUtils;

import ble.BleConnection;
import ble.DataObservable;

import app.util.StringUtils;

/**
 * Used to send commands to the transport.
 */
public class SessionController implements SessionApi {
    /** The sender of commands */
    private final BleConnection connection;

    /** Used to receive messages from the transport */
    private final DataObservable observable;

    /** The current state of the controller - -1 is default state */
    private int state;

    /** Used to post events to the activity that is listening */
    private MutableLiveData<Event> results;

    /** Used to temporarily store the queued value */
    private String pendingValue;

    /** Pads the value on the left with '0' up to 12 characters */
    public static String padId(String value) {
        return StringUtils.padLeft(value,'0',12);
    }

    private boolean isActive() {
        return state != -1;
    }

    /** Used to handle responses to commands sent to the transport */
    private void dispatchResponse(byte[] response) {
        byte code = response[1];

        // Code 0 posts event 0 with the value from the last send and then clears it. Code 1 posts
        // event 2, which has no payload.
        if (code == 0) {
            results.postValue(new Event(0, pendingValue));
            pendingValue = null;
        } else if (code == 1) {
            results.postValue(new Event(2));
        }
    }

    private void onUpdate(byte[] response) {
        // only matters once a command has been sent
        if (!isActive()) return;

        if (isValidResponse(response)) {
            dispatchResponse(response);
        }
    }

    private boolean isValidResponse(byte[] response) {
        // The length check guards the read of response[1] in dispatchResponse. Byte 1 must be a
        // result code of 0 or 1.
        return response.length > 1
                && response[0] == ByteUtils.hexToByte("00")
                && (response[1] == 0 || response[1] == 1);
    }

    /**
     * Constructor for the SessionController class
     * @param connection the transport
     */
    public SessionController(BleConnection connection) {
        this.state = -1;
        this.connection = connection;
        this.results = new MutableLiveData<>();
        this.observable = connection.getDataObservable();
        // The observer reads the stream's latest message and does not use the notify argument.
        observable.addObserver((o,arg) -> onUpdate(observable.getData()));
    }

    /** @inheritDoc */
    @Override
    public void send(String value) {
        state = 0;
        // Only one pending value is held. A second send before a reply replaces it.
        pendingValue = value;
        connection.sendCommand(ByteUtils.fromHex("00" + value));
    }

    /** Event 0 with the sent value when the device took it, event 2 when it refused. */
    public LiveData<Event> getResult() {
        return results;
    }
}
