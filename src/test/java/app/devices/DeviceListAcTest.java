package app.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;
import com.sollavia.doorpilot1.views.devicelist.DeviceListAc;

import data.device.DeviceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAcTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:08";
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceListAc activity;

    /**
     * Sets only the shadow provider flag; with GPS off, the second test shows the
     * location-turned-off dialog.
     */
    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void open() {
        // `setup()` takes the activity through create, start and resume; `settle` then lets its
        // first scan state be posted.
        activity = Robolectric.buildActivity(DeviceListAc.class, DeviceListAc.createIntent(app)).setup().get();
        settle();
    }

    /** Runs the main looper and waits for the view model's scan batches. */
    private void settle() {
        // This first idle runs posted tasks, which may queue batches on the executor.
        ShadowLooper.idleMainLooper();
        try {
            // The view model is looked up through the fragment in `R.id.container`, so the
            // provider returns the instance that fragment already holds, not a new one.
            DeviceListViewModel viewModel = new ViewModelProvider(
                    activity.getSupportFragmentManager().findFragmentById(R.id.container)).get(DeviceListViewModel.class);
            // The executor field is private, so it is read by reflection; `get()` on the empty
            // task blocks until the executor reaches it, and with tasks run in order, earlier
            // batches are done by then.
            Field executor = DeviceListViewModel.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(viewModel)).submit(() -> { }).get();
        } catch (Exception e) {
            // A reflection or execution failure fails the test instead of skipping the wait.
            throw new AssertionError(e);
        }
        // The second idle delivers what the executor's batches posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private void bluetooth(boolean on) {
        // Sets the adapter flag only; the screen notices the change when `broadcast` sends the
        // state change.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private void broadcast(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /**
     * Flag, broadcast, then `settle`, so whatever scan the screen restarts has finished its
     * batches.
     */
    private void turnBluetoothOn() {
        bluetooth(true);
        broadcast(BluetoothAdapter.STATE_ON);
        settle();
    }

    /**
     * Returns null when the empty-state view is hidden, so `assertNull(message())` means no
     * message is shown.
     */
    private String message() {
        TextView view = activity.findViewById(R.id.view_empty_container);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Answers the pending permission request as the system does. */
    private void answer(String[] permissions, int result) {
        // The permission request shows up as an activity started for result; its intent must list
        // exactly these permissions, in this order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(permissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The results array holds two entries because each request answered here asks for two
        // permissions, and both get the same result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
        settle();
    }

    @Test
    public void listsTheScannedDriveAndReturnsThePickedAddress() {
        // All four permissions are granted up front, so opening the screen starts no permission
        // request.
        shadowOf(app).grantPermissions(SCAN, CONNECT, COARSE, FINE);
        gps(true);
        bluetooth(true);
        DeviceStore store = App.getSettingsStore().getDeviceStore();
        // The device is saved, named "Garage" and marked as the last device; the pick at the end
        // checks that the last device is cleared.
        store.saveDevice(new Device(ADDRESS, "Door drive"), false);
        store.setUsername(ADDRESS, "Garage");
        store.setLastDevice(ADDRESS);
        DoorDrive.inRange("Door drive", ADDRESS);
        open();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The primary label shows the stored username, and the secondary label shows the
        // advertised name.
        assertEquals("Garage", ((TextView) row.findViewById(R.id.label_primary)).getText().toString());
        assertEquals("Door drive", ((TextView) row.findViewById(R.id.label_secondary)).getText().toString());

        bluetooth(false);
        broadcast(BluetoothAdapter.STATE_OFF);
        // Only one main-looper task runs here, so the enable-Bluetooth message is checked before
        // `settle` runs the remaining queued work.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(activity.getString(R.string.message_enable_bluetooth), message());
        settle();
        // Once that work runs, the list is emptied while Bluetooth is off.
        assertEquals(0, list.getAdapter().getItemCount());
        turnBluetoothOn();
        assertNull(message());
        assertEquals(1, list.getAdapter().getItemCount());

        // A row click finishes with RESULT_OK, returns the address under "extra_device_address"
        // and leaves no last device in the store.
        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra("extra_device_address"));
        assertNull(store.getLastDevice());
    }

    @Test
    public void showsWhatEachScanStateNeeds() {
        // GPS is off and nothing is granted, so opening the screen first requests the scan and
        // connect permissions.
        gps(false);
        open();
        answer(new String[]{SCAN, CONNECT}, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.message_request_device_access), message());

        // Granting on the shadow and then announcing Bluetooth on makes the screen check again;
        // with GPS still off, it now opens the location dialog.
        shadowOf(app).grantPermissions(SCAN, CONNECT);
        turnBluetoothOn();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.label_location_turned_off_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.label_location_turned_off_hint),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button declines the dialog, which leaves the location-services message.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.message_location_services_necessary), message());

        // GPS on and a Bluetooth-on broadcast, then the flag is cleared without a broadcast, so
        // after the location grant below the screen finds the adapter off and asks to enable it.
        gps(true);
        turnBluetoothOn();
        bluetooth(false);
        shadowOf(app).grantPermissions(COARSE, FINE);
        answer(new String[]{COARSE, FINE}, PackageManager.PERMISSION_GRANTED);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is enabled before the enable result is delivered, so the screen sees it on
        // when handling the result.
        bluetooth(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        settle();
        assertEquals(activity.getString(R.string.message_no_devices_found), message());

        // The scan callback the screen registered is taken from the shadow scanner and failed
        // directly, as the system would report it.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        settle();
        assertEquals(activity.getString(R.string.message_scan_starting_error), message());
    }
}
