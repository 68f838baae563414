package app.protocol;

import androidx.lifecycle.LiveData;

/**
 * Abstracts state machine from other components of the application
 */
public interface ConnectionController {
    /**
     * Holder that receives a ProtocolEvent when a run completes or fails.
     */
    LiveData<ProtocolEvent> getState();
    void start();
    void startWithMode(int mode);
}
