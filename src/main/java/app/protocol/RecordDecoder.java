/*
 * Base class for the protocol decoders. It owns the ReadoutData session being filled and routes
 * each frame, minus its first two bytes, to the parse method for the step that frame answered.
 * Subclasses define the per-step layouts, and this class adds version formatting and decoding of a
 * packed month/year value.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import readout.ReadoutData;
import app.util.TimeUtils;
import util.ByteUtils;

abstract class RecordDecoder {
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    protected Calendar calendar = Calendar.getInstance();
    protected ReadoutData session = new ReadoutData(TimeUtils.now());

    protected RecordDecoder() {
    }

    /**
     * Drops bytes 0 and 1, so byte i of the result is byte i+2 of the frame.
     */
    private byte[] stripHeader(byte[] data) {
        return Arrays.copyOfRange(data, 2, data.length);
    }

    public void setUserInfo(String info) {
        this.session.setUserInfo(info);
    }

    public void setDeviceInfo(String info) {
        this.session.setDeviceInfo(info);
    }

    /**
     * Steps 0–3 map to version, flags, counters and totals, step 4 to the full status, and steps
     * 5–7 to remaining, elapsed and date; any other step does nothing.
     */
    void dispatch(int step, byte[] data) {
        switch (step) {
            case 0:
                this.parseVersion(this.stripHeader(data));
                break;
            case 1:
                this.parseFlags(this.stripHeader(data));
                break;
            case 2:
                this.parseCounters(this.stripHeader(data));
                break;
            case 3:
                this.parseTotals(this.stripHeader(data));
                break;
            case 4:
                this.parseFullStatus(this.stripHeader(data));
                break;
            case 5:
                this.parseRemaining(this.stripHeader(data));
                break;
            case 6:
                this.parseElapsed(this.stripHeader(data));
                break;
            case 7:
                this.parseDateRecord(this.stripHeader(data));
        }
    }

    ReadoutData getSession() {
        return this.session;
    }

    protected String formatIdentifier(byte major, byte minor, byte[] patch) {
        // Gives "major.minor.patch", so major 1 and minor 2 give "1.2." followed by the two-byte
        // patch value.
        return ByteUtils.unsignedByte(major) + "." + ByteUtils.unsignedByte(minor) + "." + ByteUtils.readUInt16(patch);
    }

    protected void setDateFromBytes(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian and the mask maps the signed short to 0–65535, so the bytes
        // 0x04 0xC8 give 1224.
        long dateLong = bb.getShort() & 65535L;
        String dateString = Long.toString(dateLong);
        String month;
        String year;
        // The decimal digits split as MMYY: 1224 gives month "12" and year "24", 324 gives "03"
        // and "24", and 7 gives "00" and "07".
        switch(dateString.length()) {
            case 0:
                month = "";
                month = month + "00";
                year = "";
                year = year + "00";
                break;
            case 1:
                month = "";
                month = month + "00";
                year = "";
                year = year + "0" + dateString.charAt(0);
                break;
            case 2:
                month = "";
                month = month + "00";
                year = "";
                year = year + dateString.charAt(0) + dateString.charAt(1);
                break;
            case 3:
                month = "";
                month = month + "0" + dateString.charAt(0);
                year = "";
                year = year + dateString.charAt(1) + dateString.charAt(2);
                break;
            // With five digits only the first four are used, so 12345 gives month "12" and year
            // "34".
            default:
                month = "";
                month = month + dateString.charAt(0);
                month = month + dateString.charAt(1);
                year = "";
                year = year + dateString.charAt(2) + dateString.charAt(3);
        }
        this.session.setMonth(month);
        // The year always gets the "20" prefix, so "24" becomes "2024".
        this.session.setYear("20" + year);
    }

    abstract void parseElapsed(byte[] data);

    abstract void parseRemaining(byte[] data);

    abstract void parseDateRecord(byte[] data);

    abstract void parseFullStatus(byte[] data);

    abstract void parseVersion(byte[] data);

    abstract void parseFlags(byte[] data);

    abstract void parseCounters(byte[] data);

    abstract void parseTotals(byte[] data);
}
