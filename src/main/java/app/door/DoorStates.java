package app.door;

/**
 * Short texts for the door modes that the control buttons set.
 */
public abstract class DoorStates {
    private static final String[] TEXTS = {"Off", "Automatic", "Exit only", "Locked", "Permanently open",
            "Reduced opening"};

    /** The text of door mode 0 to 5; any other mode gives an empty text. */
    public static String toText(int doorMode) {
        return doorMode >= 0 && doorMode < TEXTS.length ? TEXTS[doorMode] : "";
    }
}
