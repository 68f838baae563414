/*
 * Holds the values of one readout. The decoders set fields as records arrive, and only the
 * timestamp is fixed at construction. Only the timestamp and elapsedMillis have getters;
 * WidgetUpdater reads the timestamp to show the time of the last check. A field no decoder sets
 * keeps its Java default, so strings stay null, numbers 0 and flags false.
 */
package readout;

/**
 * The values of one readout of the device, filled by the record decoders. The timestamp (ms) is
 * taken when the run's decoder is made.
 */
public class ReadoutData {
    /**
     * Milliseconds, final, and formatted by WidgetUpdater as a date and time through
     * java.util.Date.
     */
    private final long timestamp;
    private String userInfo;
    /**
     * Stored as given; the class does no parsing or validation of any string field.
     */
    private String deviceInfo;
    private String mainVersion;
    private String secondaryVersion;
    private String model;
    private String month;
    private String year;
    /**
     * The only value besides the timestamp that can be read back.
     */
    private long elapsedMillis;
    /**
     * A long like the timestamp, set separately, so it may differ from the construction time.
     */
    private long startTimestamp;
    private int remaining;
    private int statusValue;
    /**
     * Each of the eight flags holds one bit value as the decoder passes it; no bit extraction
     * happens here.
     */
    private boolean flagBit0;
    private boolean flagBit1;
    private boolean flagBit2;
    private boolean flagBit3;
    private boolean flagBit4;
    private boolean flagBit5;
    private boolean flagBit6;
    private boolean flagBit7;
    /**
     * The ten counters are ints, so a decoder must fit each value into a signed 32-bit range.
     */
    private int counter1;
    private int counter2;
    private int counter3;
    private int counter4;
    private int counter5;
    private int counter6;
    private int counter7;
    private int counter8;
    private int counter9;
    private int counter10;
    private boolean counterBit0;
    private boolean counterBit1;
    /**
     * Kept as long, which holds any unsigned 32-bit value, such as the 4294967295 that readUInt32
     * can return for four 0xFF bytes, where an int would turn negative.
     */
    private long total1;
    private long total2;
    private long total3;

    /**
     * Every other field starts at its default until a setter runs.
     */
    public ReadoutData(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setSecondaryVersion(String secondaryVersion) {
        this.secondaryVersion = secondaryVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Overwrites any earlier value; the last decoder to call it wins.
     */
    public void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setStatusValue(int statusValue) {
        this.statusValue = statusValue;
    }

    public void setFlagBit0(boolean flagBit0) {
        this.flagBit0 = flagBit0;
    }

    public void setFlagBit1(boolean flagBit1) {
        this.flagBit1 = flagBit1;
    }

    public void setFlagBit2(boolean flagBit2) {
        this.flagBit2 = flagBit2;
    }

    public void setFlagBit3(boolean flagBit3) {
        this.flagBit3 = flagBit3;
    }

    public void setFlagBit4(boolean flagBit4) {
        this.flagBit4 = flagBit4;
    }

    public void setFlagBit5(boolean flagBit5) {
        this.flagBit5 = flagBit5;
    }

    public void setFlagBit6(boolean flagBit6) {
        this.flagBit6 = flagBit6;
    }

    public void setFlagBit7(boolean flagBit7) {
        this.flagBit7 = flagBit7;
    }

    public void setCounter1(int counter1) {
        this.counter1 = counter1;
    }

    public void setCounter2(int counter2) {
        this.counter2 = counter2;
    }

    public void setCounter3(int counter3) {
        this.counter3 = counter3;
    }

    public void setCounter4(int counter4) {
        this.counter4 = counter4;
    }

    public void setCounter5(int counter5) {
        this.counter5 = counter5;
    }

    public void setCounter6(int counter6) {
        this.counter6 = counter6;
    }

    public void setCounter7(int counter7) {
        this.counter7 = counter7;
    }

    public void setCounter8(int counter8) {
        this.counter8 = counter8;
    }

    public void setCounter9(int counter9) {
        this.counter9 = counter9;
    }

    public void setCounter10(int counter10) {
        this.counter10 = counter10;
    }

    public void setCounterBit0(boolean counterBit0) {
        this.counterBit0 = counterBit0;
    }

    public void setCounterBit1(boolean counterBit1) {
        this.counterBit1 = counterBit1;
    }

    public void setTotal1(long total1) {
        this.total1 = total1;
    }

    public void setTotal2(long total2) {
        this.total2 = total2;
    }

    public void setTotal3(long total3) {
        this.total3 = total3;
    }
}
