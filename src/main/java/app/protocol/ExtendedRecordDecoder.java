/*
 * Decodes the frames of the extended protocol into the inherited ReadoutData session, with one
 * parse method per step of the exchange. Unlike the legacy decoder, it reads a secondary version,
 * clears all flag bits and takes the third total from a later offset. Offsets are into frames
 * whose two leading bytes have already been stripped.
 */
package app.protocol;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import model.DeviceModels;
import util.ByteUtils;

class ExtendedRecordDecoder extends RecordDecoder {
    ExtendedRecordDecoder() {
    }

    protected void parseElapsed(byte[] bytes) {
        // The two bytes at offsets 2–3 are scaled by 1000 to milliseconds, so a value of 90
        // becomes 90000.
        this.session.setElapsedMillis(ByteUtils.readUInt16(ByteUtils.slice(bytes, 2, 2)) * 1000L);
        // The start time is the session timestamp minus the elapsed time, clamped at 0 so a large
        // elapsed value cannot give a negative start.
        session.setStartTimestamp(Math.max(0L,session.getTimestamp() - session.getElapsedMillis()));
    }

    protected void parseRemaining(byte[] bytes) {
        this.session.setRemaining(ByteUtils.readUInt16(ByteUtils.slice(bytes, 2, 2)));
    }

    protected void parseDateRecord(byte[] bytes) {
        this.setDateFromBytes(ByteUtils.slice(bytes, 2, 2));
    }

    protected void parseFullStatus(byte[] bytes) {
        this.session.setRemaining(ByteUtils.unsignedByte(bytes[3]));
        this.session.setElapsedMillis(ByteUtils.readUInt16(ByteUtils.slice(bytes, 7, 2)) * 1000L);
        session.setStartTimestamp(Math.max(0L,session.getTimestamp() - session.getElapsedMillis()));

        try {
            // The parser and the calendar both use GMT, so the month and year read back match the
            // ten ASCII characters at offsets 12–21 whatever the default zone is.
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.calendar.setTime(this.dateFormat.parse(ByteUtils.toAsciiString(ByteUtils.slice(bytes, 12, 10))));
            this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            int month = this.calendar.get(Calendar.MONTH);
            int year = this.calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1: month 0 gives "01".
            this.session.setMonth(String.format(Locale.GERMAN, "%02d", month + 1));
            this.session.setYear(Integer.toString(year));
        } catch (ParseException ex) {
            // A date string that does not parse leaves both month and year as empty strings.
            this.session.setMonth("");
            this.session.setYear("");
        }

    }

    protected void parseVersion(byte[] bytes) {
        this.session.setMainVersion(this.formatIdentifier(bytes[1], bytes[2], ByteUtils.slice(bytes, 3, 2)));
        // The secondary version comes from bytes 5–8, in the same major.minor.patch layout as the
        // main version.
        this.session.setSecondaryVersion(this.formatIdentifier(bytes[5], bytes[6], ByteUtils.slice(bytes, 7, 2)));
    }

    protected void parseFlags(byte[] bytes) {
        this.session.setModel(DeviceModels.fromExtendedCode(bytes[1]));
        // Only the model is read from this frame; every flag bit is set false and the status value
        // is set to 0.
        this.session.setFlagBit0(false);
        this.session.setFlagBit1(false);
        this.session.setFlagBit2(false);
        this.session.setFlagBit3(false);
        this.session.setFlagBit4(false);
        this.session.setFlagBit5(false);
        this.session.setFlagBit6(false);
        this.session.setFlagBit7(false);
        this.session.setStatusValue(0);
    }

    protected void parseCounters(byte[] bytes) {
        this.session.setCounter1(ByteUtils.unsignedByte(bytes[1]));
        this.session.setCounter2(ByteUtils.unsignedByte(bytes[2]));
        this.session.setCounter3(ByteUtils.unsignedByte(bytes[3]));
        this.session.setCounter4(ByteUtils.unsignedByte(bytes[4]));
        this.session.setCounter5(ByteUtils.unsignedByte(bytes[5]));
        this.session.setCounter6(ByteUtils.unsignedByte(bytes[6]));
        this.session.setCounter7(ByteUtils.unsignedByte(bytes[7]));
        this.session.setCounter8(ByteUtils.unsignedByte(bytes[8]));
        this.session.setCounter9(ByteUtils.unsignedByte(bytes[9]));
        this.session.setCounter10(ByteUtils.unsignedByte(bytes[10]));
        this.session.setCounterBit0((bytes[11] & 1) == 1);
        this.session.setCounterBit1((bytes[11] & 2) == 2);
    }

    protected void parseTotals(byte[] bytes) {
        this.session.setTotal1(ByteUtils.readUInt32(ByteUtils.slice(bytes, 1, 4)));
        this.session.setTotal2(ByteUtils.readUInt32(ByteUtils.slice(bytes, 5, 4)));
        // Bytes 9–12 are skipped here, and the third total starts at offset 13.
        this.session.setTotal3(ByteUtils.readUInt32(ByteUtils.slice(bytes, 13, 4)));
    }
}
