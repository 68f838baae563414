/*
 * Tests the settings screen of the connected device against a DoorDrive: saving a username,
 * refusing bad passcode input, changing the passcode on both the drive and the device store,
 * reporting a wrong current passcode, and closing on disconnect. setUp gives each test a newly
 * built screen that has settled with the drive, and the helpers type into and click views by id.
 * changePasscode fills the current, new and confirm fields and then clicks the edit button.
 */
package com.sollavia.doorpilot1.views.settings;

import static com.sollavia.doorpilot1.views.Connected.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.TextView;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.Connected;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ble.BleConnection;
import data.device.DeviceStore;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private DoorDrive drive;
    private SettingsAc activity;
    private DeviceStore store;

    @Before
    public void setUp() {
        drive = Connected.drive();
        store = App.getSettingsStore().getDeviceStore();
        activity = Robolectric.buildActivity(SettingsAc.class,
                SettingsAc.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Settling here lets the screen finish its exchanges with the drive before a test reads
        // its texts.
        drive.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void changePasscode(String current, String updated, String confirmed) {
        type(R.id.txt_curr_passcode, current);
        type(R.id.txt_new_passcode, updated);
        type(R.id.txt_cnf_passcode, confirmed);
        click(R.id.passcode_editbutton);
    }

    @Test
    public void savesTheUsername() throws Exception {
        assertEquals("Door drive", text(R.id.lbl_intname));
        type(R.id.txt_username, "Garage");
        click(R.id.settings_savebutton);

        assertEquals(activity.getString(R.string.username_saved), ShadowToast.getTextOfLatestToast());
        // The toast comes at once but the store changes later, so the test waits with the drive
        // running.
        Connected.waitFor(drive, () -> "Garage".equals(store.getDevice(ADDRESS).getUsername()));
    }

    @Test
    public void refusesEachInvalidPasscodeInput() {
        String reserved = DoorDrive.DEFAULT_PASSCODE;
        // Rows pair by index with messages: an empty current passcode, a confirmation that
        // differs, 5 and 13 digits (both outside 6 to 12), and a new passcode equal to the
        // default.
        String[][] inputs = {{"", "123456", "123456"}, {reserved, "123456", "654321"}, {reserved, "12345", "12345"},
                {reserved, "1234567890123", "1234567890123"}, {reserved, reserved, reserved}};
        int[] messages = {R.string.invalid_field, R.string.new_passcode_do_not_match, R.string.min_6_max_12,
                R.string.min_6_max_12, R.string.same_as_reserved};
        for (int id : new int[] {R.id.txt_curr_passcode, R.id.txt_new_passcode, R.id.txt_cnf_passcode}) {
            assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    ((TextView) activity.findViewById(id)).getInputType());
        }
        click(R.id.passcode_editbutton);
        for (int i = 0; i < inputs.length; i++) {
            changePasscode(inputs[i][0], inputs[i][1], inputs[i][2]);
            // The default passcode goes in as the format argument for the message that names it;
            // for the other messages it is left unused.
            assertEquals(activity.getString(messages[i], reserved), ShadowToast.getTextOfLatestToast());
            // After each refusal the new-passcode field is emptied.
            assertEquals("", text(R.id.txt_new_passcode));
        }
        // None of the refused inputs reached the store.
        assertEquals(reserved, store.loadDevice(ADDRESS, true).getPasscode());
    }

    @Test
    public void changesAValidPasscodeOnTheDriveAndInTheStore() throws Exception {
        click(R.id.passcode_editbutton);
        changePasscode(DoorDrive.DEFAULT_PASSCODE, "654321", "654321");
        Connected.waitFor(drive, activity::isFinishing);

        assertEquals(activity.getString(R.string.passcode_updated), ShadowToast.getTextOfLatestToast());
        // Six typed digits are stored padded to twelve with leading zeros, matching the hex of the
        // six bytes DoorDrive keeps as its passcode.
        assertEquals("000000654321", store.loadDevice(ADDRESS, true).getPasscode());
        // the drive now takes the new passcode
        BleConnection connection = App.getScanner().getConnection();
        // Disconnecting and connecting again with the stored passcode exercises the drive's check
        // of the new one.
        connection.requestDisconnect();
        drive.settle();
        connection.connect(ADDRESS, "000000654321", true);
        drive.settle();
        assertEquals(2, connection.getStateHolder().getValue().getState());
    }

    @Test
    public void reportsAWrongCurrentPasscode() throws Exception {
        click(R.id.passcode_editbutton);
        changePasscode("999999", "654321", "654321");
        Connected.waitFor(drive,
                () -> activity.getString(R.string.incorrect_passcode).equals(ShadowToast.getTextOfLatestToast()));

        // A refused current passcode keeps the screen open and the store at the default.
        assertFalse(activity.isFinishing());
        assertEquals(DoorDrive.DEFAULT_PASSCODE, store.loadDevice(ADDRESS, true).getPasscode());
    }

    @Test
    public void closesWhenTheDeviceDisconnects() {
        assertFalse(activity.isFinishing());
        App.getScanner().getConnection().requestDisconnect();
        drive.settle();

        // The disconnect alone, once settled, finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
