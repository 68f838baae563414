/*
 * Drives the firmware-update screen end to end against a DoorDrive. It stores a non-default
 * passcode, opens the screen and checks the shown name and versions, then confirms the update and
 * feeds the screen progress broadcasts shaped as the DFU service sends them. The test never runs
 * the DFU service itself; it reads the device address from the intent the screen started and
 * stamps it on each broadcast, so the screen takes the broadcasts as its own. The run ends when
 * completion makes the screen finish, show a success toast and put the stored passcode back to the
 * drive's default.
 */
package com.sollavia.doorpilot1.views.firmware_update;

import static com.sollavia.doorpilot1.views.Connected.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.Connected;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FirmwareUpdateAc activity;
    /**
     * Address taken from the started DFU service intent; progress() puts it on every broadcast, so
     * it must be set before the first progress() call.
     */
    private String dfuAddress;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A progress broadcast as the DFU library's service sends it. */
    private void progress(int value) {
        // Each broadcast says part 1 of 2, which the screen formats through
        // firmware_update_progress_part.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfuAddress).putExtra(DfuBaseService.EXTRA_DATA, value).putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
    }

    @Test
    public void updatesAfterConfirmationHoldsBackAndOnSuccessResetsThePasscodeAndCloses() throws Exception {
        DoorDrive drive = Connected.drive();
        // A passcode other than the default, so the reset on success can be seen at the end.
        App.getSettingsStore().getDeviceStore().updatePasscode(ADDRESS, "000000654321");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // opened over a minute after the start
        activity = Robolectric.buildActivity(FirmwareUpdateAc.class, FirmwareUpdateAc.createIntent(app)).setup().get();
        // settle() lets the screen finish its exchange with the drive before its texts are read.
        drive.settle();
        assertNull(ShadowDialog.getLatestDialog()); // no update tried, so no failure shown
        assertEquals("Door drive", text(R.id.device_name));
        assertEquals("2.2.1", text(R.id.status));
        assertEquals(app.getString(R.string.firmware_update_latest_version) + " 2.2.1", text(R.id.version));

        activity.findViewById(R.id.update_button).performClick();
        drive.settle();
        // Clicking update alone starts no service; the start waits for the dialog's positive
        // button.
        assertNull(shadowOf(app).getNextStartedService());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drive.settle();
        dfuAddress = shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        assertNotNull(dfuAddress);

        progress(42);
        drive.settle();
        // The value 42 from the broadcast is shown with a space and a percent sign.
        assertEquals("42 %", text(R.id.progress_percent));
        assertEquals(app.getString(R.string.firmware_update_progress_part, 1, 2), text(R.id.progress_state));
        activity.onBackPressed();
        // Back is ignored while the update is running.
        assertFalse(activity.isFinishing());

        progress(DfuBaseService.PROGRESS_COMPLETED);
        // waitFor keeps the drive running until the screen finishes after the completion
        // broadcast.
        Connected.waitFor(drive, activity::isFinishing);
        assertEquals(app.getString(R.string.firmware_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(DoorDrive.DEFAULT_PASSCODE, App.getSettingsStore().getDeviceStore().loadDevice(ADDRESS, true)
                .getPasscode());
    }
}
