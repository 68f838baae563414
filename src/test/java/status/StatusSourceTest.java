/*
 * Runs StatusSource over its own BleConnection to a DoorDrive at a separate address, and checks
 * the door mode after a refresh and after a set. Each call talks to the drive, so settle() follows
 * it before the observed status is read.
 */
package status;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.control.ControlStatus;
import ble.BleConnection;
import ble.SecureGattProfile;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class StatusSourceTest {

    @Test
    public void refreshReportsTheDrivesModeAndSetStatusGivesTheNewMode() {
        Application app = RuntimeEnvironment.getApplication();
        DoorDrive drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:07");
        BleConnection connection = new BleConnection(app, app.getSystemService(BluetoothManager.class),
                new SecureGattProfile());
        StatusSource status = new StatusSource(connection);
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();

        status.refreshStatus();
        drive.settle();
        // DoorDrive starts in door mode 1 and reports it.
        assertEquals(1, status.observeStatus().getValue().getDoorMode());

        status.setStatus(4);
        drive.settle();
        ControlStatus controlStatus = status.observeStatus().getValue();
        assertEquals(4, controlStatus.getDoorMode());
        // After setStatus(4), both the door mode and the button state read 4.
        assertEquals(4, controlStatus.getButtonState());
    }
}
