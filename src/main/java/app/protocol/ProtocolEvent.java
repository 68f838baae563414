package app.protocol;

import readout.ReadoutData;

public class ProtocolEvent {
    private int state;
    private ReadoutData session;
    private int index;

    /**
     * Success event: state is 0 and index carries the mode given to startWithMode.
     */
    ProtocolEvent(ReadoutData session, int index) {
        this.state = 0;
        this.index = index;
        this.session = session;
    }

    public int getIndex() {
        return index;
    }

    public ReadoutData getSession() {
        return session;
    }

    public int getState() {
        return state;
    }

    /**
     * Failure event: there is no session, index is 0 and state holds the reason code.
     */
    ProtocolEvent(int state) {
        this.state = state;
        this.session = null;
        this.index = 0;
    }
}
