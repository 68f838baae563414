/*
 * Robolectric tests of BluetoothScanner. scanWith turns on every scan requirement and advertises
 * the drive both before and after starting. The first test checks that the drive is listed once
 * and that stopping unregisters the scan and clears both lists. The second checks that another
 * GATT profile lists nothing. The third walks through failing starts and their status codes.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

import ble.BasicGattProfile;
import ble.GattProfile;
import ble.SecureGattProfile;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants the scan and both location permissions, enables GPS and the adapter, so startScan is
     * expected to succeed.
     */
    private BluetoothScanner scanWith(GattProfile profile) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothScanner scanner = new BluetoothScanner(app, profile);
        DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:02");
        assertTrue(scanner.startScan());
        DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:02"); // advertises again to the running scan
        return scanner;
    }

    @Test
    public void scanFindsTheDriveOnceAndStopClearsTheList() {
        BluetoothScanner scanner = scanWith(new SecureGattProfile());

        List<DeviceInfo> found = (List<DeviceInfo>) scanner.getDevices().getValue();
        // Size 1 after two advertisements of the same address shows that a repeat does not add a
        // second entry.
        assertEquals(1, found.size());
        assertEquals("C0:FF:EE:00:00:02", found.get(0).getAddress());
        assertEquals("Door drive", found.get(0).getName());
        // The notifier must hold a list equal to the LiveData value.
        assertEquals(found, scanner.getDeviceListNotifier().getDevices());

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        scanner.stopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The cleared values are checked only after the main looper has run its queued work.
        shadowOf(app.getMainLooper()).idle();
        assertNull(scanner.getDevices().getValue());
        assertNull(scanner.getDeviceListNotifier().getDevices());
    }

    @Test
    public void scanWithAnotherProfileFindsNothing() {
        BluetoothScanner scanner = scanWith(new BasicGattProfile());

        // Null, not an empty list: with this profile no device is ever reported.
        assertNull(scanner.getDevices().getValue());
    }

    @Test
    public void scanStatesComeInCheckOrder() {
        // With Bluetooth unsupported and no scan permission the code is 6; granting the permission
        // moves it to 3, so the permission check comes first.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothScanner scanner = new BluetoothScanner(app, new SecureGattProfile());
        assertEquals(6, codeOf(scanner));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(3, codeOf(scanner));

        // The BLUETOOTH_SCAN grant stays on the application. With the adapter off, GPS off gives 1
        // and GPS on gives 4; with both on, the code is 2.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        scanner = new BluetoothScanner(app, new SecureGattProfile());
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        assertEquals(1, codeOf(scanner));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(4, codeOf(scanner));
        shadowOf(adapter).setEnabled(true);
        assertEquals(2, codeOf(scanner));
    }

    private int codeOf(BluetoothScanner scanner) {
        // Each probe requires startScan to fail, then reads the status code straight away without
        // idling the looper.
        assertFalse(scanner.startScan());
        return ((ScanStatus) scanner.getStatus().getValue()).getCode();
    }
}
