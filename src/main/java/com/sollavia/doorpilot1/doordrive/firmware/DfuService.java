package com.sollavia.doorpilot1.doordrive.firmware;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service that DfuController starts for the transfer. The controller turns the
 * library's notification off and keeps the service out of the foreground, so the library opens
 * no activity from a notification and takes no target.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
