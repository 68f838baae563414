package app.protocol;

import androidx.lifecycle.s_2;

/**
 * Abstracts state machine from other components of the application
 */
public interface ConnectionController {
    /**
     * Holder that receives a ProtocolEvent when a run completes or fails.
     */
    s_2 getState();
    void start();
    void startWithMode(int mode);
}
