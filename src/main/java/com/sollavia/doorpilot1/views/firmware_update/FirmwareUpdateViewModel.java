/*
 * Connects the firmware update screen to the app-wide BLE connection, DFU control and device
 * store, all taken from App at construction. Most methods forward to DfuControl. The fragment
 * reads everything through the activity-scoped instance and casts the untyped LiveData values.
 */
package com.sollavia.doorpilot1.views.firmware_update;

import android.app.Application;
import android.content.res.Resources;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;

import data.device.DeviceStore;
import app.dfu.DfuControl;
import ble.BleConnection;
import app.version.ThemeResolver;
import app.version.Version;
import app.version.Versions;

public class FirmwareUpdateViewModel extends AndroidViewModel {

    private final BleConnection connection;
    private final DfuControl dfuControl;
    private final DeviceStore deviceStore;
    private String deviceAddress;
    private Resources resources;
    /**
     * Raw LiveData from the store; observers cast its values to Device.
     */
    private LiveData deviceLiveData;

    public FirmwareUpdateViewModel(Application application) {
        super(application);
        resources = getApplication().getResources();
        connection = App.getScanner().getConnection();
        dfuControl = App.getScanner().getDfuControl();
        deviceStore = App.getSettingsStore().getDeviceStore();
        // The device address is read once at construction. The device LiveData and resetPasscode keep
        // using it even if the session later changes.
        deviceAddress = connection.getDeviceAddress();
        deviceLiveData = deviceStore.observeDevice(deviceAddress);
    }

    void resetPasscode() {
        deviceStore.setDefaultPasscode(deviceAddress);
    }

    void readFirmwareVersion() {
        dfuControl.readFirmwareVersion();
    }

    boolean isUpdating() {
        return dfuControl.isUpdating();
    }

    LiveData getDevice() {
        return deviceLiveData;
    }

    /**
     * Sets a label from a string resource on the object Versions.latestVersion returns, then hands
     * it back. A null result means there is no latest version and is returned unchanged.
     */
    Version getLatestVersion() {
        String label = resources.getString(R.string.firmware_update_latest_version);
        Version version = Versions.latestVersion();
        if (version != null) {
            version.setLabel(label);
        }
        return version;
    }

    LiveData getResult() {
        return dfuControl.getResult();
    }

    LiveData getFirmwareVersion() {
        return dfuControl.getFirmwareVersion();
    }

    LiveData getState() {
        return dfuControl.getState();
    }

    /**
     * Nothing happens when there is no latest version or its theme resolves to resource id 0, so
     * the confirm dialog can close without an update starting.
     */
    void startUpdate() {
        Version version = Versions.latestVersion();
        if (version != null) {
            int resId = ThemeResolver.themeFor(version.getTheme());
            if (resId != 0) {
                dfuControl.startUpdate(resId);
            }
        }
    }
}
