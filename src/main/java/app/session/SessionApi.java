package app.session;

/**
 * Sends a value to the device in a session.
 */
public interface SessionApi {
    void send(String value);
}
