/*
 * Runs two flows against one BLE device under a single integer state: a firmware version read and
 * a firmware update. A device notification is used only when it matches what the current state
 * awaits. A version reply goes to firmwareLiveData and returns the state to idle. An update sends
 * the DFU-mode command and scans once that is accepted. It then gives the first device found to
 * DfuServiceInitiator and follows the service through a listener that posts DfuProgress values and
 * a final DfuResult. Each way a flow ends sets the state back to -1.
 */
package app.dfu;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.bluetooth.BluetoothScanner;
import app.bluetooth.DeviceListNotifier;
import app.bluetooth.DeviceInfo;
import ble.BleConnection;
import ble.DataObservable;
import app.errors.ErrorCodes;
import util.ByteUtils;

import com.sollavia.doorpilot1.R;
import com.sollavia.doorpilot1.doordrive.firmware.DfuService;

import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuController implements DfuControl {
    private final BluetoothScanner scanner;
    private final BleConnection device;
    private final DataObservable deviceObservable;
    private final DeviceListNotifier scanObservable;
    private final FirmwareVersionReader firmwareParser;
    private final Context context;

    private final MutableLiveData firmwareLiveData;
    private final MutableLiveData stateLiveData;
    private final MutableLiveData resultLiveData;

    private final DfuProgressListener progressListener = new DfuProgressListener();
    /**
     * Zero means no archive: startUpdate rejects 0, and resetState puts it back to 0.
     */
    private int zipId = 0;
    private CountDownTimer timeoutTimer;
    private static final long TIMEOUT = 60000L;

    // -1 idle, 0 reading the firmware version, 10 entering DFU mode,
    // 11 scanning for the DFU device, 12 DFU running
    private int state = -1;

    public DfuController(Context context, BleConnection device, BluetoothScanner scanner) {
        this.context = context;
        this.device = device;
        this.scanner = scanner;
        firmwareLiveData = new MutableLiveData();
        stateLiveData = new MutableLiveData();
        resultLiveData = new MutableLiveData();

        deviceObservable = device.getDataObservable();
        // Every device notification lands here whatever the state; onNotification drops those that
        // are not awaited.
        deviceObservable.addObserver((o, arg) -> onNotification(deviceObservable.getData()));

        scanObservable = scanner.getDeviceListNotifier();
        scanObservable.addObserver((o, arg) -> onDevicesFound(scanObservable.getDevices()));

        firmwareParser = new FirmwareVersionReader();

        // Fires only if neither a DFU-mode refusal nor a found device cancelled it within 60 s; it
        // posts DfuProgress(-1) but no DfuResult.
        timeoutTimer = new CountDownTimer(TIMEOUT, TIMEOUT) {
            @Override
            public void onFinish() {
                scanner.stopScan();
                state = -1;
                stateLiveData.postValue(new DfuProgress(-1));
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        };
    }

    @Override
    public LiveData getResult() {
        return resultLiveData;
    }

    @Override
    public LiveData getState() {
        return stateLiveData;
    }

    @Override
    public LiveData getFirmwareVersion() {
        return firmwareLiveData;
    }

    @Override
    public boolean startUpdate(int zipId) {
        // A zero id is refused before the state check, so startUpdate(0) returns false even when
        // the controller is idle.
        if(zipId == 0) {
            return false;
        }

        // Only an idle controller starts an update; during a version read (state 0) or a running
        // update, it returns false and keeps the stored zipId.
        if(state == -1) {
            this.zipId = zipId;
            startEnterDfu();
            return true;
        }
        return false;
    }

    @Override
    public boolean readFirmwareVersion() {
        // Shares the idle check with startUpdate, so a version read cannot overlap an update. The
        // state is set before the command is sent, so an early reply is already matched in state
        // 0.
        if(state == -1) {
            state = 0;
            device.sendCommand(ByteUtils.fromHex("08"));
            return true;
        }
        return false;
    }

    @Override
    public boolean isUpdating() {
        return state == 10 || state == 11 || state == 12;
    }

    private boolean isActive() {
        return state != -1;
    }

    /**
     * Drops everything while idle; in states 11 and 12 isResponseValid also returns false, so
     * device data is ignored once scanning starts.
     */
    private void onNotification(byte[] data) {
        if(!isActive()) {
            return;
        }
        if(!isResponseValid(data)) {
            return;
        }
        handleResponse(data);
    }

    private boolean isResponseValid(byte[] data) {
        switch (state) {
            case 0:
                return isFirmwareVersionResponse(data);
            case 10:
                return isDfuModeResponse(data);
            default:
                return false;
        }
    }

    private boolean isFirmwareVersionResponse(byte[] data) {
        // The reply must echo command byte 08 and carry at least three more bytes, which
        // FirmwareVersionReader reads at indexes 1 to 3.
        return data.length >= 4 && data[0] == ByteUtils.hexToByte("08");
    }

    private boolean isDfuModeResponse(byte[] data) {
        // Accepts only a reply echoing command 03 with code 0 or 1; any other code is ignored,
        // leaving state 10 until the timer ends it.
        if (data.length > 1 && data[0] == ByteUtils.hexToByte("03")) {
            final byte code = data[1];
            if (code == 0 || code == 1) {
                return true;
            }
        }
        return false;
    }

    private void handleResponse(byte[] data) {
        switch (state) {
            case 0:
                parseFirmware(data);
                break;
            case 10:
                handleDfuModeResponse(data);
                break;
        }
    }

    private void handleDfuModeResponse(byte[] data) {
        // Code 0 moves on to scanning. Code 1 reports failure as status 2 and returns to idle.
        if (data.length > 1 && data[1] == 0) {
            requestDevices();
        } else {
            timeoutTimer.cancel();
            state = -1;
            resultLiveData.postValue(new DfuResult(2, context.getString(R.string.dfu_mode_refused)));
        }
    }

    private void parseFirmware(byte[] data) {
        firmwareParser.clear();
        firmwareParser.load(data);
        firmwareLiveData.postValue(firmwareParser.getVersion());
        state = -1;
    }

    private void startDfuService(DeviceInfo info) {
        // The timer is cancelled because the scan succeeded; from here on, only the listener
        // callbacks end the update.
        timeoutTimer.cancel();
        stateLiveData.postValue(new DfuProgress(1));
        state = 12;

        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        final int sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

        // The zipId from startUpdate becomes the archive, the bond is not kept and DFU is not
        // forced. The service runs without its own notification. Packet receipt notifications are
        // on only below API 23, and each data object waits 400 ms.
        final DfuServiceInitiator starter = new DfuServiceInitiator(info.getAddress())
                .setDeviceName(info.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setForeground(false)
                .setPacketsReceiptNotificationsEnabled(sdkVersion < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false)
                .setDisableNotification(true)
                .setZip(zipId)
                .setScope(DfuServiceInitiator.SCOPE_APPLICATION);

        starter.start(context, DfuService.class);
    }

    private void cancelNotification() {
        // Runs after 200 ms through a Handler on the calling thread; a null NotificationManager is
        // skipped.
        new Handler().postDelayed(() -> {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(DfuBaseService.NOTIFICATION_ID);
            }
        }, 200);
    }

    /**
     * Called by the completion, abort and error callbacks before they post their DfuResult, so the
     * state is already idle when observers see the result.
     */
    private void resetState() {
        state = -1;
        stateLiveData.postValue(new DfuProgress(0));
        zipId = 0;
        DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
        cancelNotification();
    }

    private void startEnterDfu() {
        // Starts the shared timeout for entering DFU mode and for the scan that follows.
        timeoutTimer.start();
        stateLiveData.postValue(new DfuProgress(1));
        state = 10;
        // The state is set before the command is sent, so a fast reply on another thread is
        // matched as a DFU-mode reply.
        device.sendCommand(ByteUtils.fromHex("03"));
    }

    private void requestDevices() {
        stateLiveData.postValue(new DfuProgress(1));
        state = 11;
        // Replies come on the Bluetooth thread; the scanner sets its status on the main one.
        new Handler(Looper.getMainLooper()).post(scanner::startScan);
    }

    private void onDevicesFound(List<DeviceInfo> list) {
        // Scan updates outside state 11 are ignored, which also keeps a second DFU start from
        // happening once the state is 12.
        if(state != 11) {
            return;
        }
        // Takes the first device listed; a null or empty list leaves both the scan and the timer
        // running.
        if(list != null && !list.isEmpty()) {
            scanner.stopScan();
            startDfuService(list.get(0));
        }
    }

    /**
     * DfuProgress codes: 1 for connecting, enabling DFU mode and process start; 2 for validating;
     * 3 for progress with part and percent; 4 for disconnecting. The end callbacks post DfuResult
     * 1 for completion and 3 for abort.
     */
    private class DfuProgressListener extends DfuProgressListenerAdapter {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            stateLiveData.postValue(new DfuProgress(1));
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            stateLiveData.postValue(new DfuProgress(4));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            resetState();
            resultLiveData.postValue(new DfuResult(1));
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            resetState();
            resultLiveData.postValue(new DfuResult(3));
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            stateLiveData.postValue(new DfuProgress(3, currentPart, partsTotal, percent));
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            stateLiveData.postValue(new DfuProgress(2));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            stateLiveData.postValue(new DfuProgress(1));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            stateLiveData.postValue(new DfuProgress(1));
        }

        /**
         * Combines the ErrorCodes description with the error type name, shown as UNKNOWN when
         * unmatched; status 2 is also what a refused DFU mode posts.
         */
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            resetState();
            final String errorInfo = ErrorCodes.describe(error);
            String errorTypeInfo = "UNKNOWN";

            if (errorType == DfuBaseService.ERROR_TYPE_DFU_REMOTE) {
                errorTypeInfo = "ERROR_TYPE_DFU_REMOTE";
            } else if (errorType == DfuBaseService.ERROR_TYPE_COMMUNICATION) {
                errorTypeInfo = "ERROR_TYPE_COMMUNICATION";
            } else if (errorType == DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE) {
                errorTypeInfo = "ERROR_TYPE_COMMUNICATION_STATE";
            } else if (errorType == DfuBaseService.ERROR_TYPE_OTHER) {
                errorTypeInfo = "ERROR_TYPE_OTHER";
            }

            final String msg = context.getString(R.string.dfu_error_details,
                    "Error code: "+error+" = "+errorInfo+"\nError type: "+errorTypeInfo+"\nError message: "+message);
            resultLiveData.postValue(new DfuResult(2, msg));
        }
    }
}
