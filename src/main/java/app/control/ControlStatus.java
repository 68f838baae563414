package app.control;

/**
 * The device's door mode as the control buttons show it: 0 off, 1 to 5 the mode buttons, -1 none
 * known yet.
 */
public class ControlStatus {
    private final int doorMode;

    public ControlStatus(int doorMode) {
        this.doorMode = doorMode;
    }

    public int getDoorMode() {
        return doorMode;
    }

    /** The mode button to light: the one of the door mode. Modes outside 1 to 5 light none. */
    public int getButtonState() {
        return doorMode;
    }
}
