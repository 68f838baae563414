/*
 * Decodes the frames of the legacy protocol into the inherited ReadoutData session, with one parse
 * method per step of the exchange. Offsets are into frames with their two leading bytes stripped,
 * so offset i here is byte i+2 of the received frame.
 */
package app.protocol;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import model.DeviceModels;
import util.ByteUtils;

class LegacyRecordDecoder extends RecordDecoder {
    LegacyRecordDecoder() {
    }

    protected void parseElapsed(byte[] bytes) {
        this.session.setElapsedMillis(ByteUtils.readUInt16(ByteUtils.slice(bytes, 2, 2)) * 1000L);
        session.setStartTimestamp(Math.max(0L,session.getTimestamp() - session.getElapsedMillis()));
    }

    protected void parseRemaining(byte[] bytes) {
        // Offsets 2–3 follow the two bytes that the state machine matched against the request
        // code.
        this.session.setRemaining(ByteUtils.readUInt16(ByteUtils.slice(bytes, 2, 2)));
    }

    protected void parseDateRecord(byte[] bytes) {
        this.setDateFromBytes(ByteUtils.slice(bytes, 2, 2));
    }

    protected void parseFullStatus(byte[] bytes) {
        // In the combined status frame, remaining is one byte at offset 3 and elapsed is two bytes
        // at 7–8. Both lie between the request codes that matchesStepFour checked at 0–1, 4–5 and
        // 9–10.
        this.session.setRemaining(ByteUtils.unsignedByte(bytes[3]));
        this.session.setElapsedMillis(ByteUtils.readUInt16(ByteUtils.slice(bytes, 7, 2)) * 1000L);
        session.setStartTimestamp(Math.max(0L,session.getTimestamp() - session.getElapsedMillis()));

        try {
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The date text is ten ASCII characters at offsets 12–21 in dd.MM.yyyy form, and a
            // parse failure lands in the catch below.
            this.calendar.setTime(this.dateFormat.parse(ByteUtils.toAsciiString(ByteUtils.slice(bytes, 12, 10))));
            this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            int month = this.calendar.get(Calendar.MONTH);
            int year = this.calendar.get(Calendar.YEAR);
            this.session.setMonth(String.format(Locale.GERMAN, "%02d", month + 1));
            this.session.setYear(Integer.toString(year));
        } catch (ParseException ex) {
            this.session.setMonth("");
            this.session.setYear("");
        }

    }

    protected void parseVersion(byte[] bytes) {
        this.session.setMainVersion(this.formatIdentifier(bytes[1], bytes[2], ByteUtils.slice(bytes, 3, 2)));
        // This decoder always sets the secondary version to "0".
        this.session.setSecondaryVersion("0");
    }

    protected void parseFlags(byte[] bytes) {
        this.session.setModel(DeviceModels.fromLegacyCode(bytes[1]));
        // The flags are the eight bits of byte 9, lowest bit first.
        this.session.setFlagBit0((bytes[9] & 1) == 1);
        this.session.setFlagBit1((bytes[9] & 2) == 2);
        this.session.setFlagBit2((bytes[9] & 4) == 4);
        this.session.setFlagBit3((bytes[9] & 8) == 8);
        this.session.setFlagBit4((bytes[9] & 16) == 16);
        this.session.setFlagBit5((bytes[9] & 32) == 32);
        this.session.setFlagBit6((bytes[9] & 64) == 64);
        // The byte is sign-extended to int, so the top bit is tested with -128. A byte with that
        // bit set keeps exactly -128 after the mask and compares equal, and any other byte gives
        // 0.
        this.session.setFlagBit7((bytes[9] & -128) == -128);
        this.session.setStatusValue(ByteUtils.unsignedByte(bytes[12]));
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
        // Only the two lowest bits of byte 11 are used.
        this.session.setCounterBit0((bytes[11] & 1) == 1);
        this.session.setCounterBit1((bytes[11] & 2) == 2);
    }

    protected void parseTotals(byte[] bytes) {
        this.session.setTotal1(ByteUtils.readUInt32(ByteUtils.slice(bytes, 1, 4)));
        this.session.setTotal2(ByteUtils.readUInt32(ByteUtils.slice(bytes, 5, 4)));
        // The three totals are four bytes each, packed back to back at offsets 1, 5 and 9.
        this.session.setTotal3(ByteUtils.readUInt32(ByteUtils.slice(bytes, 9, 4)));
    }
}
