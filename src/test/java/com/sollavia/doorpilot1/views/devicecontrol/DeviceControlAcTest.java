/*
 * Runs DeviceControlAc against a DoorDrive saved in the DeviceStore: connecting by picking from
 * the device list, mode buttons, replacing the default passcode, firmware version dialogs and the
 * check page. One helper connects by answering the device list the screen starts for a result.
 * Another marks the drive as the last device so the screen connects on start. Because the view
 * model works on its own threads, assertions go through await, which settles loopers until a
 * condition holds.
 */
package com.sollavia.doorpilot1.views.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.data.models.Device;
import com.sollavia.doorpilot1.data.models.Userdata;
import com.sollavia.doorpilot1.views.Connected;
import com.sollavia.doorpilot1.views.devicecontrol.controlcenter.CcButtonView;
import com.sollavia.doorpilot1.views.devicelist.DeviceListAc;
import com.sollavia.doorpilot1.views.firmware_update.FirmwareUpdateAc;
import com.sollavia.doorpilot1.views.passwort.PasswortAc;
import com.sollavia.doorpilot1.views.signup.SignupAc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.version.Version;
import data.device.DeviceStore;
import passwort.PasswortFragment;
import standin.DoorDrive;

/** J5-J9: the main screen with the stand-in door drive, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlAcTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private DoorDrive drive;
    private DeviceStore store;
    private DeviceControlAc screen;

    @Before
    public void setUp() {
        drive = DoorDrive.inRange("Door drive", ADDRESS);
        store = App.getSettingsStore().getDeviceStore();
        // Only the device is saved, so each test sets the passcode and the last device itself as
        // it needs.
        store.saveDevice(new Device(ADDRESS, "Door drive"), false);
    }

    private void start() {
        // Uses the app's own start intent, and setup() takes the activity through create, start
        // and resume.
        screen = Robolectric.buildActivity(DeviceControlAc.class, DeviceControlAc.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /** The view model works on threads of its own: settle until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        Connected.waitFor(drive, condition);
    }

    private boolean connected() {
        // Connection is judged by whether the door-state text is shown on screen.
        return screen.findViewById(R.id.tv_door_state).isShown();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private CcButtonView button(int id) {
        return screen.findViewById(id);
    }

    private void tap(int id) {
        button(id).findViewById(R.id.container).performClick();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A tap while disconnected opens the device list; it returns the stand-in. */
    private void pickTheDrive() {
        tap(R.id.button_1);
        IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceListAc.class.getName(), list.intent.getComponent().getClassName());
        // Answers the list as a pick would, with the drive's address under "extra_device_address".
        shadowOf(screen).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("extra_device_address", ADDRESS));
    }

    /** The last device is connected when the screen is shown. */
    private void startConnected() throws InterruptedException {
        store.updatePasscode(ADDRESS, DoorDrive.DEFAULT_PASSCODE);
        store.setLastDevice(ADDRESS);
        start();
        await(this::connected);
    }

    private Intent started(Class<?> screenClass) {
        // Takes started intents off the queue until one matches. Any skipped on the way are gone,
        // so a later call cannot find them.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(screenClass.getName())) return intent;
        }
        return null;
    }

    @Test
    public void pickedDriveConnectsWithThePasscodeAndReadsItsFirmware() throws InterruptedException {
        // The drive holds 000000654321 while the store holds another passcode, so the first
        // connect is refused.
        drive.setUp(2, 2, 1, "000000654321");
        store.updatePasscode(ADDRESS, "665544332211");
        start();
        pickTheDrive();
        // the drive refuses the stored passcode: it is cleared, and the next pick asks for one
        await(() -> store.loadDevice(ADDRESS, true).getPasscode() == null);
        pickTheDrive();
        // This pick has no stored passcode, so the screen starts the passcode screen for a result.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PasswortAc.class.getName(), prompt.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK,
                new Intent().putExtra(PasswortFragment.EXTRA_PASSCODE, "654321")); // typed, stored padded

        await(() -> App.getScanner().getDfuControl().getFirmwareVersion().getValue() != null);
        assertEquals(new Version(2, 2, 1), App.getScanner().getDfuControl().getFirmwareVersion().getValue());
        await(() -> text(R.id.tv_primary).equals("Door drive")); // shown from a thread of the view model
        assertEquals(ADDRESS, store.getLastDevice());
        // no user data yet: sign-up opens for the drive
        Intent[] signup = new Intent[1];
        await(() -> (signup[0] = started(SignupAc.class)) != null);
        // Sign-up receives the address under "extradeviceaddress", a different key from the one
        // the list answers with.
        assertEquals(ADDRESS, signup[0].getStringExtra("extradeviceaddress"));
    }

    @Test
    public void modeButtonsSendTheModeAndTheDrivesStatusLightsThem() throws InterruptedException {
        startConnected();
        tap(R.id.button_2);
        await(() -> text(R.id.tv_door_state).equals("Exit only"));
        // Moving main-looper time on by 4 seconds lets delayed UI updates run before the button
        // states are read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, button(R.id.button_2).getCurrentButtonState());
        assertEquals(0, button(R.id.button_1).getCurrentButtonState());

        tap(R.id.button_4);
        drive.settle();
        assertEquals("Exit only", text(R.id.tv_door_state));
        // The permanently open mode waits for a dialog to be confirmed, and until then the status
        // still reads Exit only.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.tv_door_state).equals("Permanently open"));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, button(R.id.button_4).getCurrentButtonState());
        // In permanently open mode the stop button takes state 2 and the former mode button goes
        // back to 0.
        assertEquals(2, button(R.id.button_stop).getCurrentButtonState());
        assertEquals(0, button(R.id.button_2).getCurrentButtonState());
    }

    @Test
    public void defaultPasscodeIsReplacedOnTheDriveAndInTheStore() throws InterruptedException {
        // User data already exists, so the screen has no reason to start sign-up for this drive.
        App.getSettingsStore().getUserRepository().saveUserdata(new Userdata(ADDRESS));
        startConnected();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's custom frame holds the passcode EditText as its first child.
        EditText input = (EditText) ((android.view.ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        input.setText("123456");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The six typed digits are stored left-padded with zeros to twelve, so 123456 becomes
        // 000000123456.
        await(() -> "000000123456".equals(store.loadDevice(ADDRESS, true).getPasscode()));

        // the drive takes the new passcode: connecting with the stored one succeeds
        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        await(() -> !connected());
        // Disconnecting from the menu also clears the last device, so the next connect has to come
        // from a pick.
        assertNull(store.getLastDevice());
        pickTheDrive();
        await(this::connected);
    }

    /** The dialog with this title, once the screen has shown it. */
    private AlertDialog awaitDialog(int title) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                TextView titleView = shown.findViewById(androidx.appcompat.R.id.alertTitle);
                // Dialogs are matched by their shown title text. If several have that title, the
                // last one in the list wins.
                if (titleView != null && titleView.getText().toString().equals(screen.getString(title))) {
                    found[0] = (AlertDialog) shown;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Connected to a drive with this firmware, its own passcode stored and user data known. */
    private void startConnectedWithFirmware(int major, int minor, int nano) throws InterruptedException {
        // The drive and the store hold the same passcode, so connecting succeeds at once and only
        // the firmware differs between tests.
        drive.setUp(major, minor, nano, "000000123456");
        store.updatePasscode(ADDRESS, "000000123456");
        App.getSettingsStore().getUserRepository().saveUserdata(new Userdata(ADDRESS));
        store.setLastDevice(ADDRESS);
        start();
        await(this::connected);
    }

    @Test
    public void olderFirmwareOffersTheUpdate() throws InterruptedException {
        // 2.2.0 is older than the latest 2.2.1, so the update offer appears, and accepting it
        // starts FirmwareUpdateAc.
        startConnectedWithFirmware(2, 2, 0);
        awaitDialog(R.string.dc_update_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(started(FirmwareUpdateAc.class));
    }

    @Test
    public void newerFirmwareSaysTheAppIsOlder() throws InterruptedException {
        // 3.0.0 is newer than 2.2.1, so the screen says the app is out of date instead of offering
        // an update.
        startConnectedWithFirmware(3, 0, 0);
        assertNotNull(awaitDialog(R.string.dc_app_outdated_title));
    }

    @Test
    public void checkPageShowsTheReadoutsResult() throws InterruptedException {
        startConnected();
        // never sent: connecting starts a readout, whose success is the drive's last send
        await(() -> store.loadDevice(ADDRESS, true).getLastBackendSend() > 0);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The indicator shows its initial label before the check runs, and turns to OK only once
        // the readout succeeds.
        assertEquals("Not checked", text(R.id.state_label));
        screen.findViewById(R.id.hc_start_button).performClick();
        await(() -> text(R.id.state_label).equals("OK"));
    }
}
