package app.devices;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import app.bluetooth.BluetoothScanner;
import app.bluetooth.DeviceInfo;
import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.data.models.Device;
import data.device.DeviceStore;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the scanned devices, merged with the stored ones, and the scan status.
 */
public class DeviceListViewModel extends ViewModel {
    /**
     * One thread handles scan batches one at a time, in the order they arrive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LiveData scanStateLiveData;
    private BluetoothScanner bluetoothScanner = App.getScanner().getDeviceScanner();
    private DeviceStore deviceStore = App.getSettingsStore().getDeviceStore();
    private MediatorLiveData devicesLiveData;

    private void processScanResults(final List<DeviceInfo> foundDevices) {
        executor.execute(() -> {
            // A null list is passed on as null, and the fragment treats it as "clear the list".
            if (foundDevices == null) {
                devicesLiveData.postValue(null);
                return;
            }
            // The devices keep the order in which the scan reported them.
            final List<Device> devices = new LinkedList<>();
            for (final DeviceInfo info : foundDevices) {
                // A stored record is preferred, so data saved with it is kept. Unknown devices get
                // a new record built from the scanned address and name.
                Device device = deviceStore.getDevice(info.getAddress());
                if (device == null)
                    device = new Device(info.getAddress(), info.getName());
                devices.add(device);
                // Every found device is saved, including ones that were already stored.
                deviceStore.saveDevice(device, false);
            }
            devicesLiveData.postValue(devices);
        });
    }

    /**
     * Devices found by the scan, taken from the store where known.
     *
     * @return live list of {@link Device device} records
     */
    LiveData getDevicesLiveData() {
        return devicesLiveData;
    }

    /**
     * Statuses reported by the scanner.
     *
     * @return live scan status
     */
    LiveData getScanStateLiveData() {
        return scanStateLiveData;
    }

    /**
     * Should be called before subscribing to {@link #getDevicesLiveData()}
     * and {@link #getScanStateLiveData()}.
     */
    void initialize() {
        // Makes repeated calls no-ops, so the scanner source is added only once and observers keep
        // the same LiveData objects.
        if (devicesLiveData != null || scanStateLiveData != null)
            return;
        scanStateLiveData = bluetoothScanner.getStatus();
        devicesLiveData = new MediatorLiveData();
        devicesLiveData.addSource(bluetoothScanner.getDevices(), devices -> processScanResults((List<DeviceInfo>) devices));
    }

    /**
     * Starts the scan.
     *
     * @see BluetoothScanner#startScan()
     */
    void startScan() {
        bluetoothScanner.startScan();
    }

    /**
     * Stops the scan.
     */
    void stopScan() {
        bluetoothScanner.stopScan();
    }

    /**
     * Called when a device has been picked from the list.
     *
     * @see DeviceStore
     */
    void clearLastDevice() {
        deviceStore.clearLastDevice();
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
