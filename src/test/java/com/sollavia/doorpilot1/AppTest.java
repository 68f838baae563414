/*
 * Connects the app's single Scanner link to a DoorDrive, then uses the event source, the session
 * controller and the DFU control in turn, checking that each gets its reply over that one link.
 * Each call is followed by drive.settle() so the reply has arrived before its value is read.
 */
package com.sollavia.doorpilot1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.SessionController;
import app.version.Version;
import scanner.Scanner;
import standin.DoorDrive;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void protocolSessionAndDfuControllerAllHearTheOneLink() {
        DoorDrive drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:07");
        Scanner scanner = App.getScanner();
        scanner.getConnection().connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
        drive.settle();

        scanner.getEventSource().start();
        drive.settle();
        assertEquals(0, scanner.getEventSource().getState().getValue().getState());

        // The raw id "445566" goes through padId before it is sent. Result code 0 is the reply the
        // test expects.
        scanner.getSessionController().send(SessionController.padId("445566"));
        drive.settle();
        assertEquals(0, scanner.getSessionController().getResult().getValue().getCode());

        scanner.getDfuControl().readFirmwareVersion();
        drive.settle();
        assertEquals(new Version(2, 2, 1), scanner.getDfuControl().getFirmwareVersion().getValue());
    }
}
