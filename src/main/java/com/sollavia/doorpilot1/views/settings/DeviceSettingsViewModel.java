/*
 * Backs the device settings screen with the stored record for the connected device and a single
 * stream of result events. The constructor takes the connection, device store and session
 * controller from App and fixes the device address once. Passcode changes run on a new thread. A
 * wrong current passcode posts event 1 directly; a correct one stores and sends the new padded
 * passcode, and the session's result events reach observers through the mediator.
 */
package com.sollavia.doorpilot1.views.settings;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import app.session.Event;
import app.session.SessionController;

import data.device.DeviceStore;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.data.models.Device;

import ble.BleConnection;
import ble.DeviceControlState;

public class DeviceSettingsViewModel extends AndroidViewModel {

    private final BleConnection connection;
    private final DeviceStore deviceStore;
    private SessionController sessionController;
    private String deviceAddress;
    private LiveData<Device> deviceLiveData;
    private MediatorLiveData<Event> resultLiveData;

    public DeviceSettingsViewModel(Application app) {
        super(app);
        this.connection = App.getScanner().getConnection();
        this.deviceStore = App.getSettingsStore().getDeviceStore();
        this.sessionController = App.getScanner().getSessionController();
        // Read once here, so every later load, update and observation uses this address.
        this.deviceAddress = connection.getDeviceAddress();
        this.deviceLiveData = deviceStore.observeDevice(deviceAddress);
        this.resultLiveData = new MediatorLiveData<>();
        // The session's events (0 changed, 2 refused) join this view model's own event 1; one
        // left from an earlier send is not passed on.
        final Event earlier = sessionController.getResult().getValue();
        resultLiveData.addSource(sessionController.getResult(), event -> {
            if (event != earlier) {
                resultLiveData.setValue(event);
            }
        });
    }

    /**
     * Changes the object the LiveData holds in place and writes the name to the store on a new
     * thread. Nothing happens while no device has loaded.
     */
    void updateUsername(final String name) {
        final Device device = deviceLiveData.getValue();
        if (device != null) {
            device.setUsername(name);
            new Thread(() -> deviceStore.setUsername(device.getAddress(), name)).start();
        }
    }


    void changePasscode(final String current, final String updated) {
        new Thread(() -> {
            // Loaded fresh on the worker thread rather than taken from deviceLiveData. The input
            // is padded before comparing, since the stored passcode is written padded, as the
            // update below shows.
            final Device device = deviceStore.loadDevice(deviceAddress, true);
            if (device != null && device.getPasscode().equals(SessionController.padId(current))) {
                deviceStore.updatePasscode(deviceAddress,
                                         SessionController.padId(updated));
                // The device store and the session receive the same padded value.
                sessionController.send(SessionController.padId(updated));
            } else {
                // postValue, because this runs off the main thread.
                resultLiveData.postValue(new Event(1));
            }
        }).start();
    }



    LiveData<Device> getDevice() {
        return deviceLiveData;
    }

    /**
     * Exposes the connection's state holder; SettingsAc observes it to decide when to close.
     */
    LiveData<DeviceControlState> getConnectionState() {
        return connection.getStateHolder();
    }

    MutableLiveData<Event> getResult() {
        return resultLiveData;
    }
}
