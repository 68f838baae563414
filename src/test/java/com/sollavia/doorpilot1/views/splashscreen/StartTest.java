/*
 * Checks the launch path. The splash screen starts the terms screen until the terms are accepted,
 * and device control after that. Leaving from the terms asks before closing. startFromLauncher
 * builds the splash screen and returns the intent it started, so each test follows the chain one
 * screen at a time.
 */
package com.sollavia.doorpilot1.views.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.views.devicecontrol.DeviceControlAc;
import com.sollavia.doorpilot1.views.toc.TocAc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import web.UrlProvider;

/** J1 and J2: the start goes to the terms until they are accepted, then to device control. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startFromLauncher() {
        Activity splash = Robolectric.buildActivity(SplashScreenAc.class, new Intent(app, SplashScreenAc.class)).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void termsUntilAcceptedThenDeviceControl() {
        Intent terms = startFromLauncher();
        assertEquals(TocAc.class.getName(), terms.getComponent().getClassName());
        TocAc toc = Robolectric.buildActivity(TocAc.class, terms).setup().get();
        WebView page = toc.findViewById(R.id.toc_main_webview);
        // The terms screen shows the page that UrlProvider gives for type 2.
        assertEquals(new UrlProvider(app).getUrl(2), shadowOf(page).getLastLoadedUrl());

        toc.findViewById(R.id.toc_main_buttonbar_devicebutton).performClick();
        // Accepting through the device button starts device control and closes the terms.
        assertEquals(DeviceControlAc.class.getName(), shadowOf(toc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toc.isFinishing());
        // A second launch in the same test skips the terms, so the acceptance outlives the terms
        // screen.
        assertEquals(DeviceControlAc.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void exitAsksFirst() {
        TocAc toc = Robolectric.buildActivity(TocAc.class, startFromLauncher()).setup().get();
        toc.findViewById(R.id.toc_main_buttonbar_exitbutton).performClick();
        // The exit button only opens a dialog.
        assertFalse(toc.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled before the check so the close can follow the confirm click.
        ShadowLooper.idleMainLooper();
        assertTrue(toc.isFinishing());
    }
}
