/*
 * Wraps a scan status code with a handled flag that starts false, so a consumer can mark a status
 * as processed.
 */
package app.bluetooth;

public class ScanStatus {
    private int code;
    private boolean handled;

    ScanStatus(int code) {
        this.code = code;
        this.handled = false;
    }

    public int getCode() { return code; }

    public boolean isHandled() {
        return handled;
    }

    public void markHandled() {
        this.handled = true;
    }
}
