package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import ble.BasicGattProfile;
import ble.GattProfile;
import ble.SecureGattProfile;
import util.ByteUtils;

/**
 * Stand-in for the door drive, which can't be had here. Under Robolectric it plays one drive on
 * the Bluetooth link through Robolectric's own shadows: it advertises the door-drive service
 * (SecureGattProfile) to scans, bonds when asked, accepts the GATT link and offers the service,
 * and answers each command it is sent from the bytes it gets and its own state: the key and
 * passcode, a new passcode (00), the door mode (04), and the readout's handshake records (44) and
 * register reads (47) in the legacy or extended layout of its device type (setDeviceType).
 *
 * Use:
 *   DoorDrive drive = DoorDrive.inRange("Door drive", "C0:FF:EE:00:00:01");
 *   bleConnection.connect(drive.getAddress(), DoorDrive.DEFAULT_PASSCODE, true);
 *   drive.settle(); // the app's own BleConnection is now connected to the drive
 * settle() runs the main looper and the app's Bluetooth thread until both are quiet; call it
 * after each step that talks to the drive. A scan (Bluetooth on) finds the drive once it is in
 * range. A reply to a new command is one more case in answer(). Once the drive has agreed to enter
 * DFU mode (command 03), it advertises as a device in DFU mode: the DFU service (FE59) under its
 * address plus one, as DFU bootloaders do; refuseDfuMode() makes it refuse instead.
 */
public class DoorDrive {
    public static final String DEFAULT_PASSCODE = "112233445566";
    private static final GattProfile PROFILE = new SecureGattProfile();
    private static final int MODEL = 0x07;
    private static final int REMAINING = 180;
    private static final int ELAPSED_SECONDS = 5400;
    private static final String SERVICE_DATE = "01.05.2023";
    private static final GattProfile DFU_PROFILE = new BasicGattProfile();

    private final BluetoothDevice device;
    private int reportedBondState;
    private String passcode = DEFAULT_PASSCODE;
    private int deviceType;
    private int doorMode = 1;
    private int[] firmware = {2, 2, 1};
    private final int[] hardware = {1, 0, 3};
    private final int[] modeChanges = new int[10];
    private int links;
    private int requests;
    private int readouts;
    private boolean refusesDfuMode;
    private ScanResult dfuAdvert;

    private DoorDrive(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        reportedBondState = device.getBondState();
    }

    /** Puts a drive in range: running scans and those started later find it. */
    public static DoorDrive inRange(String name, String address) {
        DoorDrive drive = new DoorDrive(name, address);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult advert = new ScanResult(drive.device, ScanRecord.parseFromBytes(advertisement()), -60, 0);
        shadowOf(scanner).addScanResult(advert);
        advertise(advert);
        return drive;
    }

    /** Hands an advert to each running scan whose filters it matches. */
    private static void advertise(ScanResult advert) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(advert)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The type byte of the readout replies (util.DeviceTypes): 0 legacy (the default), 1 or 2 extended. */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /** The firmware version the drive reports (2.2.1 unless set) and the passcode it takes. */
    public void setUp(int major, int minor, int nano, String passcode) {
        firmware = new int[]{major, minor, nano};
        this.passcode = passcode;
    }

    /** From now on the drive refuses to enter DFU mode. */
    public void refuseDfuMode() {
        refusesDfuMode = true;
    }

    /**
     * Runs the main looper and every background looper until no work is left. In DFU mode the
     * drive advertises on each round, on the main thread as the platform reports scan results (the
     * app may start its scan from its Bluetooth thread, where Robolectric would hand over results
     * it holds).
     */
    public void settle() {
        boolean busy;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (dfuAdvert != null) {
                advertise(dfuAdvert);
            }
            busy = reportBond() | !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
        } while (busy);
    }

    /** The bond-state broadcast that follows a createBond(). */
    private boolean reportBond() {
        int state = device.getBondState();
        if (state == reportedBondState) {
            return false;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, reportedBondState)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        reportedBondState = state;
        return true;
    }

    /** Advertising data: the complete list of 128-bit service UUIDs, holding the door-drive service. */
    private static byte[] advertisement() {
        UUID service = PROFILE.getServiceUuid();
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
    }

    /** Advertising data: the complete list of 16-bit service UUIDs, holding the DFU service. */
    private static byte[] dfuAdvertisement() {
        short service = (short) (DFU_PROFILE.getServiceUuid().getMostSignificantBits() >>> 32);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE)
                .putShort(service).array();
    }

    /** Enters DFU mode: from then on the drive advertises the DFU service under its address plus one. */
    private void enterDfuMode() {
        String next = String.format("%012X", Long.parseLong(device.getAddress().replace(":", ""), 16) + 1);
        BluetoothDevice dfuDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(next.replaceAll("(..)(?!$)", "$1:"));
        shadowOf(dfuDevice).setName(device.getName());
        dfuAdvert = new ScanResult(dfuDevice, ScanRecord.parseFromBytes(dfuAdvertisement()), -60, 0);
    }

    /**
     * Answers one write: byte 0 is the channel (0x12 commands, 0x11 readout), byte 1 the command.
     * Returns the notification to send, or null for none.
     */
    private byte[] answer(byte[] request) {
        requests++;
        byte[] body = Arrays.copyOfRange(request, 2, request.length);
        switch (request[1]) {
            case 0x01: // key
                return new byte[]{0x52, 0x01, (byte) (ByteUtils.toHex(body).equals(PROFILE.getAuthKey()) ? 0 : 1)};
            case 0x02: // passcode
                return new byte[]{0x52, 0x02, (byte) (ByteUtils.toHex(body).equals(passcode) ? 0 : 1)};
            case 0x00: // new passcode: six bytes are taken, others refused
                if (body.length == 6) {
                    passcode = ByteUtils.toHex(body);
                }
                return new byte[]{0x12, 0x00, (byte) (body.length == 6 ? 0 : 1)};
            case 0x04: // door mode: set (04 mode) or asked for (04), answered with the mode
                if (body.length > 0 && body[0] >= 0 && body[0] <= 5) {
                    doorMode = body[0];
                    modeChanges[doorMode]++;
                }
                return new byte[]{0x12, 0x04, (byte) doorMode};
            case 0x44: // readout handshake 44 00 0n: record n
                return readoutReply(0x58, record(request[3]));
            case 0x47: // register reads: 47 00 70 code, or 47 00 02 codeA cc codeC cd codeB aa
                return readoutReply(0x4D, request[3] == 0x70 ? register(body, 2) : combined(body));
            case 0x08: // firmware version: major, minor, nano
                return new byte[]{0x12, 0x08, (byte) firmware[0], (byte) firmware[1], (byte) firmware[2]};
            case 0x03: // DFU mode: 0 agreed, 1 refused
                if (!refusesDfuMode) {
                    enterDfuMode();
                }
                return new byte[]{0x12, 0x03, (byte) (refusesDfuMode ? 1 : 0)};
            default:
                return null;
        }
    }

    private byte[] readoutReply(int kind, byte[] record) {
        return ByteBuffer.allocate(3 + record.length).put((byte) 0x11).put((byte) kind).put((byte) deviceType)
                .put(record).array();
    }

    /** Handshake records as the legacy and extended layouts have them; each starts with its number. */
    private byte[] record(int n) {
        boolean extended = deviceType != 0;
        ByteBuffer record = ByteBuffer.allocate(20).put((byte) n);
        switch (n) {
            case 1: // main version; the extended layout adds the hardware version
                record.put((byte) firmware[0]).put((byte) firmware[1]).putShort((short) firmware[2]);
                if (extended) {
                    record.put((byte) hardware[0]).put((byte) hardware[1]).putShort((short) hardware[2]);
                }
                break;
            case 2: // model, flags (bit 0: default passcode) at 9, door mode at 12
                record.put((byte) MODEL).position(9);
                record.put((byte) (passcode.equals(DEFAULT_PASSCODE) ? 1 : 0)).position(12);
                record.put((byte) doorMode);
                break;
            case 3: // counters 1-10: changes to door mode 0-9; then the counter bits
                for (int count : modeChanges) {
                    record.put((byte) count);
                }
                record.put((byte) 0);
                break;
            default: // totals: links, requests, readouts; the extended layout skips bytes 9-12
                readouts++;
                record.putInt(links).putInt(requests);
                if (extended) {
                    record.putInt(0);
                }
                record.putInt(readouts);
        }
        return Arrays.copyOf(record.array(), record.position());
    }

    /** The register whose code is at body[offset]: its code, then its 16-bit value. */
    private byte[] register(byte[] body, int offset) {
        String code = ByteUtils.toHex(ByteUtils.slice(body, offset, 2));
        int value = 0;
        if ("00A7 00BF 0C23".contains(code)) {
            value = REMAINING;
        } else if ("00A6 00C6 0C22".contains(code)) {
            value = ELAPSED_SECONDS;
        } else if ("0055 00BE 0C24".contains(code)) { // service date as digits: May 2023 is 523
            value = Integer.parseInt(SERVICE_DATE.substring(3, 5) + SERVICE_DATE.substring(8));
        }
        return ByteBuffer.allocate(4).put(ByteUtils.slice(body, offset, 2)).putShort((short) value).array();
    }

    /** The combined read: A and its value, C with its value at 7-8, B with the service date text at 12-21. */
    private byte[] combined(byte[] body) {
        return ByteBuffer.allocate(22).put(register(body, 2)).put(ByteUtils.slice(body, 5, 2)).put((byte) 0)
                .putShort((short) ELAPSED_SECONDS).put(ByteUtils.slice(body, 8, 2)).put((byte) 0)
                .put(SERVICE_DATE.getBytes(StandardCharsets.US_ASCII)).array();
    }

    /**
     * One GATT link to the drive. It stands between the shadow and the app's callback: it answers
     * the app's writes with notifications, and reports connection changes later on the link's
     * thread, as a radio does, instead of from inside connectGatt() or disconnect().
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Handler handler = new Handler(Looper.myLooper());
        private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(PROFILE.getNotifyUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

        Link(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(PROFILE.getServiceUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(PROFILE.getWriteUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(PROFILE.getDescriptorUuid(),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            links++;
            shadow.notifyConnection(device.getAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] reply = answer(shadowOf(gatt).getLatestWrittenBytes());
            if (reply != null) {
                notify.setValue(reply);
                app.onCharacteristicChanged(gatt, notify, reply);
            }
        }
    }
}
