package app.protocol;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ble.BleConnection;
import ble.SecureGattProfile;
import standin.DoorDrive;
import status.StatusSource;
import util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class ProtocolStateMachineTest {
    private final List<ProtocolEvent> events = new ArrayList<>();
    private DoorDrive drive;
    private BleConnection connection;
    private ProtocolStateMachine machine;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:05");
        connection = new BleConnection(app, app.getSystemService(BluetoothManager.class), new SecureGattProfile());
        machine = new ProtocolStateMachine(connection);
        // The observer is attached before connecting, so no event is missed; `last()` reads the
        // newest one.
        machine.getState().observeForever(events::add);
        connection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();
    }

    /** Runs a readout in mode 2 and checks the ReadoutData's fields, given as name, value pairs. */
    private void assertReadout(Object... expected) {
        machine.startWithMode(2);
        drive.settle();
        ProtocolEvent event = last();
        // A finished mode-2 run ends with state 0 and mode 2 in its last event.
        assertEquals(0, event.getState());
        assertEquals(2, event.getMode());
        // The expected array alternates field name and value; the name doubles as the assertion
        // message.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals((String) expected[i], expected[i + 1],
                    ReflectionHelpers.getField(event.getSession(), (String) expected[i]));
        }
    }

    private ProtocolEvent last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void legacyReadoutHoldsTheDrivesValues() {
        assertReadout("userInfo", "Door drive", "deviceInfo", "Type 00, protocol 0", "mainVersion", "2.2.1",
                "secondaryVersion", "0", "model", "L07", "flagBit0", true, "statusValue", 1, "total1", 1L,
                "total3", 1L, "remaining", 180, "elapsedMillis", 5400000L, "month", "05", "year", "2023");
    }

    @Test
    public void extendedReadoutWithTheCombinedRequestHoldsTheDrivesValues() {
        // With device type 2, "deviceInfo" reads "Type 02, protocol 2", a secondary version is
        // filled in, and the model and flag values differ from the default type.
        drive.setDeviceType(2);
        assertReadout("deviceInfo", "Type 02, protocol 2", "mainVersion", "2.2.1", "secondaryVersion", "1.0.3",
                "model", "E07", "flagBit0", false, "statusValue", 0, "total1", 1L, "total3", 1L,
                "remaining", 180, "elapsedMillis", 5400000L, "month", "05", "year", "2023");
    }

    @Test
    public void replyOfAnotherProtocolMidRunFailsWithReasonThree() {
        // After each reply the drive is switched to type 1, so later replies come from another
        // protocol.
        connection.getDataObservable().addObserver((o, arg) -> drive.setDeviceType(1));
        machine.start();
        drive.settle();

        assertEquals(3, last().getState());
    }

    @Test
    public void deviceTypeWithoutAProtocolFailsWithReasonThree() {
        // Type 5 maps to no protocol, so the run ends in state 3.
        drive.setDeviceType(5);
        machine.start();
        drive.settle();

        assertEquals(3, last().getState());
    }

    @Test
    public void replyThatFitsNoStepSendsTheSameRequestAgain() {
        // StatusSource shares the connection, so its reply reaches the same data observable as the
        // machine's replies.
        StatusSource status = new StatusSource(connection);
        List<String> replies = new ArrayList<>();
        connection.getDataObservable().addObserver((o, arg) -> {
            replies.add(ByteUtils.toHex(connection.getDataObservable().getData()));
            if (replies.size() == 1) {
                status.refreshStatus(); // its reply comes while the second ack is awaited
            }
        });
        machine.start();
        drive.settle();

        assertEquals(0, last().getState());
        // The run still ends in state 0, and the request with this reply prefix is answered twice,
        // so the machine sent it again.
        assertEquals(2, replies.stream().filter(reply -> reply.startsWith("580002")).count());
    }

    @Test
    public void dateRecordDigitsGiveMonthAndYear() {
        // Each case gives the last record digits with the expected month and year; for example,
        // "020B" gives "05" and "2023".
        String[][] cases = {{"0007", "00", "2007"}, {"002A", "00", "2042"}, {"020B", "05", "2023"},
                {"3039", "12", "2034"}};
        for (String[] c : cases) {
            // A fresh decoder per case keeps one record's result from carrying into the next.
            RecordDecoder decoder = new LegacyRecordDecoder();
            decoder.dispatch(7, ByteUtils.fromHex("4D000055" + c[0]));
            assertEquals(c[0], c[1], ReflectionHelpers.getField(decoder.getSession(), "month"));
            assertEquals(c[0], c[2], ReflectionHelpers.getField(decoder.getSession(), "year"));
        }
    }
}
