package status;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.control.ControlStatus;
import ble.BleConnection;
import ble.DataObservable;
import util.ByteUtils;

/**
 * The door mode of the connected device. Command 04 on the command channel: with a mode it sets
 * that mode, alone it asks for the current one. The device answers both with 04 and its mode.
 */
public class StatusSource {
    private final BleConnection device;
    private final DataObservable deviceObservable;
    private final MutableLiveData<ControlStatus> statusLiveData = new MutableLiveData<>();

    public StatusSource(BleConnection device) {
        this.device = device;
        deviceObservable = device.getDataObservable();
        deviceObservable.addObserver((o, arg) -> onNotification(deviceObservable.getData()));
    }

    private void onNotification(byte[] data) {
        // Notifications come on the Bluetooth thread, so the status is posted.
        if (data.length > 1 && data[0] == ByteUtils.hexToByte("04")) {
            statusLiveData.postValue(new ControlStatus(ByteUtils.unsignedByte(data[1])));
        }
    }

    public void refreshStatus() {
        device.sendCommand(ByteUtils.fromHex("04"));
    }

    public void setStatus(int doorMode) {
        device.sendCommand(new byte[]{ByteUtils.hexToByte("04"), (byte) doorMode});
    }

    public LiveData<ControlStatus> observeStatus() {
        return statusLiveData;
    }
}
