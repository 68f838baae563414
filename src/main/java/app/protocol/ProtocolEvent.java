package app.protocol;

import readout.ReadoutData;

public class ProtocolEvent {
    private int state;
    private ReadoutData session;
    private int mode;

    /**
     * Success event: state is 0 and mode is the one given to startWithMode.
     */
    ProtocolEvent(ReadoutData session, int mode) {
        this.state = 0;
        this.mode = mode;
        this.session = session;
    }

    public int getMode() {
        return mode;
    }

    public ReadoutData getSession() {
        return session;
    }

    public int getState() {
        return state;
    }

    /**
     * Failure event: there is no session, mode is 0 and state holds the reason code.
     */
    ProtocolEvent(int state) {
        this.state = state;
        this.session = null;
        this.mode = 0;
    }
}
