/*
 * Drives a command/response exchange with a device over a BLE link. Each step sends a command, and
 * each incoming frame that matches the current step goes to a RecordDecoder that fills a
 * ReadoutData session. Byte 1 of the first matched frame fixes the protocol code, which picks the
 * decoder and the request codes. Steps 0–3 exchange four acks; protocol 2 then sends one combined
 * request at step 4, while the others request three values at steps 5–7. Reaching step 8 posts a
 * success event, a protocol mismatch posts failure 3, and both reset the machine.
 */
package app.protocol;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ble.BleConnection;
import ble.DataObservable;
import util.ByteUtils;
import util.DeviceTypes;

/**
 * Handles the handshake and command/response sequence with the device.
 */
public class ProtocolStateMachine implements ConnectionController {
    // -2: protocol not yet known
    private int protocolCode = -2;
    /**
     * The caller's mode from startWithMode, echoed back in the success event.
     */
    private int mode = 0;
    // -1: idle, 8: sequence complete
    private int step = -1;
    private final BleConnection device;
    private final DataObservable link;
    /**
     * Receives one event per finished run through postValue.
     */
    private MutableLiveData<ProtocolEvent> stateData;
    private RecordDecoder decoder;

    public ProtocolStateMachine(BleConnection device) {
        this.device = device;
        this.link = device.getDataObservable();
        // The listener ignores its argument and reads the latest bytes from the link itself.
        this.link.addObserver((observable,data) -> this.onData(this.link.getData()));
        this.stateData = new MutableLiveData<>();
    }


    /**
     * For an unknown protocol the code is null and equals returns false, so the frame counts as a
     * non-match.
     */
    private boolean matchesStepFive(byte[] data) {
        if (data.length <= 3) return false;
        boolean m1 = data[0] == ByteUtils.hexToByte("4D");
        boolean m2 = ByteUtils.toHex(new byte[]{data[2], data[3]}).equals(this.getCodeA(this.protocolCode));
        return m1 && m2;
    }

    private boolean matchesStepSeven(byte[] data) {
        if (data.length <= 3) return false;
        boolean m1 = data[0] == ByteUtils.hexToByte("4D");
        boolean m2 = ByteUtils.toHex(new byte[]{data[2], data[3]}).equals(this.getCodeB(this.protocolCode));
        return m1 && m2;
    }

    /**
     * The reply to the combined request has codes A, C and B at bytes 2–3, 6–7 and 11–12, in the
     * same order that sendRequestAll sends them.
     */
    private boolean matchesStepFour(byte[] data) {
        if (data.length <= 12) {
            return false;
        } else {
            boolean m1 = data[0] == ByteUtils.hexToByte("4D");
            boolean m2 = ByteUtils.toHex(ByteUtils.slice(data, 2, 2)).equals(this.getCodeA(this.protocolCode));
            boolean m3 = ByteUtils.toHex(ByteUtils.slice(data, 6, 2)).equals(this.getCodeC(this.protocolCode));
            boolean m4 = ByteUtils.toHex(ByteUtils.slice(data, 11, 2)).equals(this.getCodeB(this.protocolCode));
            return m1 && m2 && m3 && m4;
        }
    }

    /**
     * The ack replies differ only in byte 2, which must equal the step's ack number, 01 to 04.
     */
    private boolean isAckOne(byte[] data) {
        return data.length <= 2 ? false : data[0] == ByteUtils.hexToByte("58") && data[2] == ByteUtils.hexToByte("01");
    }

    private boolean isAckTwo(byte[] data) {
        return data.length <= 2 ? false : data[0] == ByteUtils.hexToByte("58") && data[2] == ByteUtils.hexToByte("02");
    }

    private boolean isAckThree(byte[] data) {
        return data.length <= 2 ? false : data[0] == ByteUtils.hexToByte("58") && data[2] == ByteUtils.hexToByte("03");
    }

    private boolean isAckFour(byte[] data) {
        return data.length <= 2 ? false : data[0] == ByteUtils.hexToByte("58") && data[2] == ByteUtils.hexToByte("04");
    }

    /**
     * Every frame after the first must carry the same protocol code in byte 1; without a decoder
     * the check fails outright.
     */
    private boolean matchesSelected(byte[] data) {
        return decoder == null ? false : this.protocolCode == DeviceTypes.protocolCode(data[1]);
    }

    /**
     * Both -1 and 8 mean no run is in progress, so frames that arrive then are ignored.
     */
    private boolean isActive() {
        return step != -1 && step != 8;
    }

    private String getCodeB(int code) {
        switch(code) {
            case 0:
                return "0055";
            case 1:
                return "00BE";
            case 2:
                return "0C24";
            default:
                return null;
        }
    }

    /**
     * Protocol 0 gets the legacy decoder and protocols 1 and 2 the extended one; any other code
     * gets none, and the run then fails with reason 3.
     */
    private RecordDecoder createDecoder(int code) {
        switch(code) {
            case 0:
                return new LegacyRecordDecoder();
            case 1:
            case 2:
                return new ExtendedRecordDecoder();
            default:
                return null;
        }
    }


    private String getCodeC(int code) {
        switch(code) {
            case 0:
                return "00A6";
            case 1:
                return "00C6";
            case 2:
                return "0C22";
            default:
                return null;
        }
    }

    private String getCodeA(int code) {
        switch(code) {
            case 0:
                return "00A7";
            case 1:
                return "00BF";
            case 2:
                return "0C23";
            default:
                return null;
        }
    }

    private void onData(byte[] data) {
        if (this.isActive()) {
            if (this.matchesCurrentStep(data)) {
                this.selectDecoder(data);
                if (this.matchesSelected(data)) {
                    // The frame is decoded under the step it answers, before step advances.
                    this.decoder.dispatch(this.step,data);
                    // After the fourth ack, protocols other than 2 skip the combined request and
                    // go 0, 1, 2, 3, 5, 6, 7, 8. Protocol 2 goes 0 to 4 and ends at 8 straight
                    // after the combined reply.
                    if (this.protocolCode != 2 && this.step == 3) {
                        this.step = 5;
                    } else {
                        if (this.protocolCode == 2 && this.step == 4) {
                            this.step = 8;
                        } else {
                            ++this.step;
                        }
                    }

                    this.runStep(this.step);
                } else {
                    this.fail(3);
                }
            } else {
                // A non-matching frame re-sends the current step's command, so the exchange
                // retries until the expected reply arrives.
                this.runStep(this.step);
            }
        }

    }

    /**
     * Posts a failure carrying the reason and returns to idle, which drops the decoder and its
     * partial session.
     */
    private void fail(int reason) {
        this.stateData.postValue(new ProtocolEvent(reason));
        this.reset();
    }

    private void complete() {
        // decoder is set here, because step reaches 8 only after matchesSelected has passed.
        this.stateData.postValue(new ProtocolEvent(decoder.getSession(),this.mode));
        this.reset();
    }

    private void reset() {
        // Resetting protocolCode to -2 lets the next run detect the protocol afresh from its first
        // frame.
        this.step = -1;
        this.decoder = null;
        this.protocolCode = -2;
    }

    private void runStep(int index) {
        switch(index) {
            case 0:
                this.sendAck1();
                break;
            case 1:
                this.sendAck2();
                break;
            case 2:
                this.sendAck3();
                break;
            case 3:
                this.sendAck4();
                break;
            case 4:
                this.sendRequestAll();
                break;
            case 5:
                this.sendRequestA();
                break;
            case 6:
                this.sendRequestC();
                break;
            case 7:
                this.sendRequestB();
                break;
            case 8:
                this.complete();
        }

    }

    private void sendRequestB() {
        String cmd = this.getCodeB(this.protocolCode);
        if (cmd != null) {
            // The single-value requests share one three-byte prefix followed by the two-byte code.
            this.device.sendData(ByteUtils.fromHex("470070" + cmd));
        }

    }

    private void sendRequestAll() {
        String codeA = this.getCodeA(this.protocolCode);
        String codeC = this.getCodeC(this.protocolCode);
        String codeB = this.getCodeB(this.protocolCode);
        if (codeA != null && codeC != null && codeB != null) {
            // The three codes go in the order A, C, B, separated and ended by fixed bytes.
            this.device.sendData(ByteUtils.fromHex("470002" + codeA + "cc" + codeC + "cd" + codeB + "aa"));
        }

    }

    private void sendRequestC() {
        String cmd = this.getCodeC(this.protocolCode);
        if (cmd != null) {
            this.device.sendData(ByteUtils.fromHex("470070" + cmd));
        }

    }

    private void sendRequestA() {
        String cmd = this.getCodeA(this.protocolCode);
        if (cmd != null) {
            this.device.sendData(ByteUtils.fromHex("470070" + cmd));
        }

    }

    private void sendAck1() {
        this.device.sendData(ByteUtils.fromHex("440001"));
    }

    private void sendAck2() {
        this.device.sendData(ByteUtils.fromHex("440002"));
    }

    private void sendAck3() {
        this.device.sendData(ByteUtils.fromHex("440003"));
    }

    private void sendAck4() {
        this.device.sendData(ByteUtils.fromHex("440004"));
    }

    private void selectDecoder(byte[] data) {
        // This is true only on the first matched frame of a run, so the code stays fixed until
        // reset.
        if (this.protocolCode == -2) {
            this.protocolCode = DeviceTypes.protocolCode(data[1]);
            this.decoder = this.createDecoder(this.protocolCode);
            // Without a decoder, matchesSelected fails the run with reason 3.
            if (this.decoder != null) {
                this.decoder.setUserInfo(this.device.getDeviceName());
                this.decoder.setDeviceInfo(DeviceTypes.deviceInfo(data[1]));
            }
        }

    }

    private boolean matchesCurrentStep(byte[] data) {
        switch(this.step) {
            case 0:
                return this.isAckOne(data);
            case 1:
                return this.isAckTwo(data);
            case 2:
                return this.isAckThree(data);
            case 3:
                return this.isAckFour(data);
            case 4:
                return this.matchesStepFour(data);
            case 5:
                return this.matchesStepFive(data);
            case 6:
                return this.matchesStepSix(data);
            case 7:
                return this.matchesStepSeven(data);
            default:
                return true;
        }
    }

    private boolean matchesStepSix(byte[] data) {
        if (data.length <= 3) return false;
        boolean m1 = data[0] == ByteUtils.hexToByte("4D");
        boolean m2 = ByteUtils.toHex(new byte[]{data[2], data[3]}).equals(this.getCodeC(this.protocolCode));
        return m1 && m2;
    }

    public LiveData<ProtocolEvent> getState() {
        return this.stateData;
    }

    public void start() {
        this.startWithMode(0);
    }

    /**
     * Starts a run by sending the first ack; all later steps are driven by incoming frames in
     * onData.
     */
    public void startWithMode(int mode) {
        this.mode = mode;
        this.step = 0;
        this.runStep(this.step);
    }
}
