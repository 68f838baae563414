/*
 * Event with an integer code, an optional string payload and a handled flag that starts false; the
 * one-argument constructor leaves the payload null.
 */
package app.session;

public class Event {
    private int code;
    private boolean handled;
    private String payload;

    public Event(int code) {
        this.code = code;
        this.handled = false;
    }

    public int getCode() { return code; }

    public boolean isHandled() {
        return handled;
    }

    public void markHandled() { this.handled = true; }

    public Event(int code, String payload) {
        this.code = code;
        this.payload = payload;
        this.handled = false;
    }
}
