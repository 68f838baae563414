/*
 * Contract for reading a device's firmware version and running firmware updates, reporting through
 * LiveData.
 */
package app.dfu;

import androidx.lifecycle.LiveData;

public interface DfuControl {
    LiveData getResult();

    boolean startUpdate(int zipId);

    LiveData getState();

    boolean isUpdating();

    LiveData getFirmwareVersion();

    boolean readFirmwareVersion();
}
