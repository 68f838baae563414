package app.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothScanner;
import app.version.Version;
import ble.BasicGattProfile;
import ble.BleConnection;
import ble.SecureGattProfile;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.doordrive.firmware.DfuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class DfuControllerTest {
    /**
     * The drive is found under this second address once it is in DFU mode; the started service and
     * every broadcast in these tests carry it.
     */
    private static final String DFU_ADDRESS = "C0:FF:EE:00:00:02";
    private Application app;
    private DoorDrive drive;
    private DfuController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:01");
        BleConnection connection = new BleConnection(app,
                (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE), new SecureGattProfile());
        // The passcode handshake is settled before the controller is built, so the controller
        // starts on an open connection.
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();
        controller = new DfuController(app, connection, new BluetoothScanner(app, new BasicGattProfile()));
    }

    @Test
    public void readFirmwareVersionAnswersAndReturnsToIdle() {
        // `true` means the read was sent; the second `true` after settling shows that the
        // controller accepts another read.
        assertTrue(controller.readFirmwareVersion());
        drive.settle();

        assertEquals(new Version(2, 2, 1), controller.getFirmwareVersion().getValue());
        assertTrue(controller.readFirmwareVersion());
    }

    @Test
    public void startUpdateGoesThroughDfuModeAndScanToTheLibraryService() {
        // Resource id 0 is refused, the first real firmware is accepted, and a second start while
        // one is running is refused.
        assertFalse(controller.startUpdate(0));
        assertTrue(controller.startUpdate(R.raw.firmware_theme1));
        assertFalse(controller.startUpdate(R.raw.firmware_theme2));
        drive.settle();

        // The started service names DfuService, the DFU-mode address and the first firmware
        // resource, so the refused second start left no trace.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(DFU_ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.firmware_theme1, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertTrue(controller.isUpdating());
        assertEquals(new DfuProgress(1), controller.getState().getValue());
    }

    @Test
    public void refusedDfuModeFailsWithThePinnedMessageAndReturnsToIdle() {
        drive.refuseDfuMode();
        controller.startUpdate(R.raw.firmware_theme1);
        drive.settle();

        // A refused DFU mode gives result status 2 with `dfu_mode_refused` and starts no service.
        assertEquals(2, result().getStatus());
        assertEquals(app.getString(R.string.dfu_mode_refused), result().getMessage());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(controller.isUpdating());
        // Sixty seconds of simulated time let delayed tasks run before the state is read again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(new DfuProgress(1), controller.getState().getValue());
    }

    @Test
    public void libraryBroadcastsReachStateAndResult() {
        startOnStandIn();
        // Example mappings: validating gives DfuProgress(2), 42 in part 1 of 2 gives (3, 1, 2,
        // 42), disconnecting gives 4, and completed sets result 1, state 0 and ends the update.
        send(progress(DfuBaseService.PROGRESS_VALIDATING));
        assertEquals(new DfuProgress(2), controller.getState().getValue());
        send(progress(42).putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
        assertEquals(new DfuProgress(3, 1, 2, 42), controller.getState().getValue());
        send(progress(DfuBaseService.PROGRESS_DISCONNECTING));
        assertEquals(new DfuProgress(4), controller.getState().getValue());
        send(progress(DfuBaseService.PROGRESS_COMPLETED));
        assertEquals(1, result().getStatus());
        assertEquals(new DfuProgress(0), controller.getState().getValue());
        assertFalse(controller.isUpdating());

        startOnStandIn();
        // A fresh update is started first, because the completed broadcast above ended the
        // previous one; abort gives result status 3.
        send(progress(DfuBaseService.PROGRESS_ABORTED));
        assertEquals(3, result().getStatus());

        startOnStandIn();
        // An error broadcast with code 133 gives result status 2. Its message joins the code with
        // its GattError text, the error type name and the connection error text.
        send(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        assertEquals(2, result().getStatus());
        assertEquals(app.getString(R.string.dfu_error_details, "Error code: 133 = " + GattError.parse(133)
                + "\nError type: ERROR_TYPE_COMMUNICATION_STATE\nError message: "
                + GattError.parseConnectionError(133)), result().getMessage());
        assertFalse(controller.isUpdating());
    }

    /**
     * Each broadcast sequence starts from a running update; the assertion guards that
     * precondition.
     */
    private void startOnStandIn() {
        controller.startUpdate(R.raw.firmware_theme1);
        drive.settle();
        assertTrue(controller.isUpdating());
    }

    private DfuResult result() {
        return (DfuResult) controller.getResult().getValue();
    }

    /**
     * Carries the DFU-mode address, as the library's own broadcasts do.
     */
    private Intent progress(int progress) {
        return new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, progress);
    }

    /** Sends a broadcast as the library's service does, and runs the main looper after it. */
    private void send(Intent intent) {
        // LocalBroadcastManager hands delivery to the main thread's handler, so receivers run only
        // during the idle that follows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }
}
