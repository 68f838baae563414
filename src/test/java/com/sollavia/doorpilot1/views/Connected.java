package com.sollavia.doorpilot1.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.data.models.Device;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import data.device.DeviceStore;
import standin.DoorDrive;

/**
 * The app's one link connected to a stored door-drive stand-in, as the screens find it, with
 * Bluetooth on, location and scan allowed and GPS on.
 */
public final class Connected {
    public static final String ADDRESS = "C0:FF:EE:00:00:09";

    public static DoorDrive drive() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DoorDrive drive = DoorDrive.inRange("Door drive", ADDRESS);
        DeviceStore store = App.getSettingsStore().getDeviceStore();
        store.saveDevice(new Device(ADDRESS, "Door drive"), true);
        store.setDefaultPasscode(ADDRESS);
        App.getScanner().getConnection().connect(ADDRESS, DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();
        return drive;
    }

    /**
     * Settles the loopers until the app's own background threads (plain threads, which no looper
     * waits for) have done their work; the minute allowed is for slow, busy machines.
     */
    public static void waitFor(DoorDrive drive, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            drive.settle();
        }
    }
}
