package app.session;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ble.BleConnection;
import ble.SecureGattProfile;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {
    private DoorDrive drive;
    private BleConnection connection;
    private SessionController session;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:06");
        connection = new BleConnection(app, app.getSystemService(BluetoothManager.class), new SecureGattProfile());
        session = new SessionController(connection);
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();
    }

    @Test
    public void sendGivesEventZeroWithTheValueAndTheDriveTakesIt() {
        // `padId` pads "445566" to "000000445566", the payload checked below.
        session.send(SessionController.padId("445566"));
        drive.settle();

        Event event = session.getResult().getValue();
        assertEquals(0, event.getCode());
        assertEquals("000000445566", ReflectionHelpers.getField(event, "payload"));
        // After a disconnect, the connection reaches state 2 with the sent value as passcode, so
        // the drive took it.
        connection.requestDisconnect();
        drive.settle();
        connection.connect(drive.getAddress(), "000000445566", true);
        drive.settle();
        assertEquals(2, connection.getStateHolder().getValue().getState());
    }

    @Test
    public void sendGivesEventTwoWhenTheDriveRefuses() {
        // Fourteen characters, longer than the twelve `padId` produced above; the drive refuses
        // this value and the result is event code 2.
        session.send("12345678901234");
        drive.settle();

        assertEquals(2, session.getResult().getValue().getCode());
    }
}
