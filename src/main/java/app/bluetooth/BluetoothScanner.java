/*
 * Runs a Bluetooth LE scan for devices advertising one service UUID and publishes what it finds.
 * startScan first checks permission, adapter, GPS and Bluetooth state. On the first failure it
 * posts a ScanStatus code and returns false; otherwise it starts the scan with scanCallback. Each
 * newly seen device is appended to the shared devices list, which is converted to DeviceInfo
 * objects and pushed to both the devices LiveData and the DeviceListNotifier. stopScan stops the
 * scan and clears the list, the status and both publishers.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ble.GattProfile;

import java.util.LinkedList;
import java.util.List;

public class BluetoothScanner {
    /**
     * Raw BluetoothDevice objects seen during the current scan, in discovery order; reset empties
     * it.
     */
    private List devices;
    private MutableLiveData devicesData;
    private MutableLiveData statusData;
    private Context context;
    private BluetoothAdapter adapter;
    private DeviceListNotifier deviceListNotifier;

    /**
     * Supplies the service UUID and the UUID used as its mask when the scan filter is built.
     */
    private GattProfile filterConfig;

    /**
     * The default scan callback.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List results) {
            super.onBatchScanResults(results);

            for (Object object : results) {
                ScanResult result = (ScanResult) object;
                if (result != null) {
                    addDevice(result.getDevice());
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Only all-matches results add devices, so match-lost callbacks never remove one; a
            // device stays listed until stopScan.
            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES && result != null) {
                addDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only these three failures report status 5; any other error code posts nothing.
            if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR ||
                    errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ||
                    errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                statusData.setValue(new ScanStatus(5));
            }
        }
    };

    private void addDevice(BluetoothDevice device) {
        // Duplicates are dropped through the list's equality check on BluetoothDevice, so a device
        // that advertises repeatedly is published once.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            // The whole list is converted again on each addition, so observers always receive the
            // full set rather than just the new entry.
            List deviceInfo = toDeviceInfos(devices);
            devicesData.setValue(deviceInfo);
            deviceListNotifier.setDevices(deviceInfo);
        }
    }

    /**
     * Checks the state of the scan.
     *
     * @return the state of the scan
     */
    private int checkScanState() {
        // Checks run in a fixed order and the first failure wins: 6 for missing BLUETOOTH_SCAN on
        // Android 12 or later, 3 for no adapter, 1 for GPS off, 4 for Bluetooth off, 2 for missing
        // location permission, else 0. For example, with no adapter and GPS off the result is 3.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return 6;
        }

        if (!hasAdapter()) {
            return 3;
        }

        if (!isGpsEnabled()) {
            return 1;
        }

        // Reached only after hasAdapter passed, so adapter is non-null here.
        if (!isBluetoothEnabled()) {
            return 4;
        }

        if (!hasLocationPermission()) {
            return 2;
        }

        return 0;
    }

    /**
     * Build a list of device info from the list of devices.
     *
     * @param devices the devices to parse information from
     * @return a list of device information
     */
    private List toDeviceInfos(List devices) {
        List deviceInfos = new LinkedList();

        // Without BLUETOOTH_SCAN on Android 12 or later the loop is skipped, and observers receive
        // an empty list instead of device details.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            for (Object obj : devices) {
                BluetoothDevice device = (BluetoothDevice) obj;
                // getName can be null when a device has no known name, so DeviceInfo may carry a
                // null name.
                deviceInfos.add(new DeviceInfo(device.getAddress(), device.getName()));
            }
        }

        return deviceInfos;
    }

    /**
     * The constructor of this class.
     *
     * @param context the core context of the application
     */
    public BluetoothScanner(Context context, GattProfile filterConfig) {
        // Keeps only the application context, so the scanner does not hold the caller's activity.
        context = context.getApplicationContext();
        this.context = context;
        this.filterConfig = filterConfig;

        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null when there is no Bluetooth service; checkScanState then returns 3,
        // and stopScan checks for null.
        this.adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        this.devices = new LinkedList();
        this.devicesData = new MutableLiveData();
        this.statusData = new MutableLiveData();
        this.deviceListNotifier = new DeviceListNotifier();
    }

    private List buildFilters() {
        List filterList = new LinkedList();

        // The second ParcelUuid is the mask, so only the bits set in the ack UUID are compared
        // with the advertised service UUID.
        filterList.add(new ScanFilter.Builder().setServiceUuid(
                new ParcelUuid(this.filterConfig.getServiceUuid()),
                new ParcelUuid(this.filterConfig.getAckUuid())).build());
        return filterList;
    }

    private ScanSettings buildSettings() {
        // A report delay of 0 delivers each result at once rather than in batches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (new ScanSettings.Builder()).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_STICKY).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0).build();
        } else {
            return (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0).build();
        }
    }

    private boolean hasAdapter() {
        if (adapter != null) {
            return true;
        }

        return false;
    }

    private boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    private boolean hasLocationPermission() {
        // Both coarse and fine location must be granted; coarse alone gives false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    private boolean isGpsEnabled() {
        // Fetches a fresh LocationManager on each call.
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location being on does not satisfy this check.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void reset() {
        // postValue delivers these nulls later on the main thread, while devices is cleared at
        // once; observers must accept a null list and a null status.
        statusData.postValue(null);
        devicesData.postValue(null);
        deviceListNotifier.setDevices(null);
        devices.clear();
    }

    /**
     * Gets the devices found by the current scan.
     * @return the devices found by the current scan
     */
    public LiveData getDevices() {
        return devicesData;
    }

    public DeviceListNotifier getDeviceListNotifier() { return deviceListNotifier; }

    public LiveData getStatus() {
        return statusData;
    }

    public boolean startScan() {
        int scanState = checkScanState();

        if (scanState != 0) {
            // A failed check posts its status and returns false; a successful start posts no
            // status.
            statusData.setValue(new ScanStatus(scanState));
            return false;
        }

        adapter.getBluetoothLeScanner().startScan(buildFilters(), buildSettings(), this.scanCallback);
        return true;
    }

    public void stopScan() {
        // Without BLUETOOTH_SCAN on Android 12 or later this returns before reset, leaving the
        // list and published values as they were.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (adapter != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner can be null when Bluetooth is off; the stop is then skipped, but reset
            // still runs.
            if (scanner != null) {
                scanner.stopScan(this.scanCallback);
            }
        }

        reset();
    }
}
