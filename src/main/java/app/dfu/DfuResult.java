/*
 * Status and optional message of one finished DFU request; only the consumed flag changes after
 * construction.
 */
package app.dfu;

public class DfuResult {
    private int status;
    private String message;
    /**
     * LiveData hands its latest value to each new observer, so this flag can tell that a result
     * was already handled.
     */
    private boolean consumed = false;

    DfuResult(int status) {
        this.status = status;
        this.message = null;
    }

    DfuResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void markConsumed() {
        this.consumed = true;
    }
}
