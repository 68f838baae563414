/*
 * Drives BleConnection against a DoorDrive in range and records every DeviceControlState that its
 * state holder emits. setUp finds the looper the connection creates by comparing the loopers
 * before and after construction, so tests can step that link thread one task at a time. The
 * asserted states are 1 while connecting, 2 when connected and 0 when disconnected. A refused
 * passcode gives reason 2 and cancelConnecting gives reason -1.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    private final List<DeviceControlState> states = new ArrayList<>();
    private DoorDrive drive;
    private BleConnection connection;
    private Looper linkLooper;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:01");
        // This snapshot is taken so the one looper that is new after the constructor runs can be
        // found. If none was created, get() fails setUp.
        Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        connection = new BleConnection(app, (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE),
                new SecureGattProfile());
        linkLooper = ShadowLooper.getAllLoopers().stream().filter(l -> !before.contains(l)).findFirst().get();
        connection.getStateHolder().observeForever(states::add);
        // This drops anything delivered while registering, so states.get(0) is the first state
        // caused by connect.
        states.clear();
    }

    @Test
    public void connectsWithTheRightPasscode() {
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();

        assertEquals(1, states.get(0).getState());
        DeviceControlState connected = last();
        assertEquals(2, connected.getState());
        assertEquals("C0:FF:EE:00:00:01", connected.getAddress());
        assertEquals("Door drive", connected.getName());
    }

    @Test
    public void wrongPasscodeEndsDisconnectedWithReasonTwo() {
        connection.connect(drive.getAddress(), "665544332211", true);
        drive.settle();

        assertEquals(0, last().getState());
        assertEquals(2, last().getReason());
    }

    @Test
    public void cancelConnectingDropsAPendingConnect() {
        // With the link looper paused, exactly two tasks run, which leaves the connection part-way
        // through connecting when cancel is called.
        shadowOf(linkLooper).pause();
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, false);
        shadowOf(linkLooper).runOneTask(); // asks for the GATT link
        shadowOf(linkLooper).runOneTask(); // the link is up
        // Runs what the link thread posted to the main looper before the cancel, so the cancel
        // meets the up-to-date state.
        ShadowLooper.idleMainLooper();
        connection.cancelConnecting();
        drive.settle();

        assertEquals(0, last().getState());
        assertEquals(-1, last().getReason());
    }

    @Test
    public void cancelWhileBondingEndsDisconnected() {
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        shadowOf(linkLooper).idle(); // asks for the bond
        ShadowLooper.idleMainLooper();
        connection.cancelConnecting();
        drive.settle(); // the bond completes

        // The bond completes after the cancel, yet the final state is still disconnected with
        // reason -1.
        assertEquals(0, last().getState());
        assertEquals(-1, last().getReason());
    }

    @Test
    public void connectingToAnotherDeviceClosesTheFormerLink() {
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, false);
        drive.settle();
        // The first GATT opened to the first drive's device is kept so the test can later check
        // that it was closed.
        BluetoothGatt former = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(drive.getAddress()))
                .getBluetoothGatts().get(0);
        DoorDrive other = DoorDrive.inRange("Door drive 2", "C0:FF:EE:00:00:03");
        connection.connect(other.getAddress(), DoorDrive.DEFAULT_PASSCODE, false);
        drive.settle();

        assertTrue(shadowOf(former).isClosed());
        assertEquals(2, last().getState());
        assertEquals("C0:FF:EE:00:00:03", last().getAddress());
    }

    /**
     * Returns the latest recorded state. It throws IndexOutOfBoundsException if nothing was
     * recorded.
     */
    private DeviceControlState last() {
        return states.get(states.size() - 1);
    }
}
