/*
 * Drives one Bluetooth LE GATT link through an optional bond, connect, service discovery,
 * notification setup, an MTU request and an optional two-step key exchange, then frames outgoing
 * writes and incoming notifications. Public calls and most GATT callbacks post messages to a
 * private HandlerThread, whose handleMessage runs the steps one at a time. Characteristic changes,
 * the MTU callback and bond broadcasts run their logic on the thread that delivers them. The chain
 * runs connectGatt, then discoverServices, enableNotifications, the descriptor write, requestMtu
 * and continueAfterMtu. The fields gatt, deviceAddress, connecting and bonding are shared by all
 * these paths, and resetConnection clears them when the link ends.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;
import java.util.Observable;

import util.ByteUtils;

public class BleConnection extends Observable implements Handler.Callback
{
	/**
	 * Counts reconnects after a drop during setup; at most one is made, and resetConnection sets
	 * it back to 0.
	 */
	private int retryCount = 0;

	/**
	 * Set from the start of a connect until connected or reset; the key and auth reply handlers
	 * only act while it is true.
	 */
	private boolean connecting = false;
	/**
	 * True while a createBond is pending and bondReceiver is registered, telling disconnectGatt
	 * the receiver must be unregistered.
	 */
	private boolean bonding = false;
	/**
	 * Reason that resetConnection publishes when the disconnect callback arrives; -1 means none
	 * was requested.
	 */
	private int disconnectReason = -1;
	private String deviceAddress;
	private String deviceName;

	private BluetoothGatt gatt;
	private GattCallback gattCallback = new GattCallback();

	private BluetoothAdapter bluetoothAdapter;

	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;

	private Context context;
	private final GattProfile profile;
	/**
	 * Set by connect; connectDevice and pairDevice do nothing while it is null, and after the
	 * first key is accepted it is sent as the second step.
	 */
	private String authKey;

	private DataObservable dataObservable;
	private ConnectionStateObservable stateObservable;

	/**
	 * Updated with postValue, so observers get changes on the main thread; it starts as
	 * disconnected with reason -1.
	 */
	private MutableLiveData<DeviceControlState> stateHolder;

	private BondStateReceiver bondReceiver = new BondStateReceiver();

	private Handler handler;

	public BleConnection(Context context, BluetoothManager bluetoothManager, GattProfile profile)
	{
		this.context = context.getApplicationContext();

		// The thread must be started before getLooper can hand the Handler its looper.
		HandlerThread thread = new HandlerThread("BleThread");
		thread.start();

		handler = new Handler(thread.getLooper(), this);

		this.profile = profile;

		dataObservable = new DataObservable();
		stateObservable = new ConnectionStateObservable();

		// Without a manager the adapter stays null and connectDevice and pairDevice return without
		// acting.
		if (bluetoothManager != null)
		{
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		stateHolder = new MutableLiveData<>(new DeviceControlState(CONN_STATE_DISCONNECTED, -1));
	}

	/**
	 * Only acts while the last published state is CONNECTING; in any other state nothing is sent.
	 */
	public void cancelConnecting()
	{
		if (stateHolder.getValue() != null
				&& stateHolder.getValue().getState() == CONN_STATE_CONNECTING)
		{
			requestDisconnect();
		}
	}

	private class GattCallback extends BluetoothGattCallback
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Key and auth replies are consumed here; any other notification goes to
			// dataObservable with its lead frame byte removed.
			byte[] data = characteristic.getValue();

			if (!handleKeyReply(data) && !handleAuthReply(data))
			{
				dataObservable.setData(stripPrefix(characteristic.getValue()));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				handler.obtainMessage(MSG_DISCOVER_SERVICES, BleConnection.this.gatt).sendToTarget();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				// Retry once if the link dropped while a connection was in progress
				if (retryCount < 1 && deviceName != null && connecting)
				{
					// Example: the first drop while connecting sets retryCount to 1 and
					// reconnects; a second drop goes to the reset branch.
					retryCount++;

					handler.obtainMessage(MSG_CONNECT_GATT, deviceAddress).sendToTarget();
				}
				else
				{
					// Publishes disconnectReason, which stays -1 unless disconnectGatt stored a
					// reason first.
					handler.post(() -> resetConnection(disconnectReason));
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Moves on to the MTU request after the notification descriptor write, whatever its
			// status.
			handler.obtainMessage(MSG_REQ_MTU, BleConnection.this.gatt).sendToTarget();
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			continueAfterMtu();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				handler.obtainMessage(MSG_GATT_NOTIFY, BleConnection.this.gatt).sendToTarget();
			}
			else
			{
				requestDisconnect();
			}
		}
	}

	private class BondStateReceiver extends BroadcastReceiver
	{
		public BondStateReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only bond broadcasts for the address stored by pairDevice are handled.
			if (action != null && action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					&& changed != null && changed.getAddress().equals(deviceAddress))
			{
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (state == BluetoothDevice.BOND_BONDED)
				{
					bonding = false;
					// Once bonded, the GATT connect is queued and the receiver is removed.
					handler.obtainMessage(MSG_CONNECT_GATT, deviceAddress).sendToTarget();
					BleConnection.this.context.unregisterReceiver(bondReceiver);
				}
				else if (bonding && state == BluetoothDevice.BOND_NONE)
				{
					bonding = false;
					BleConnection.this.context.unregisterReceiver(bondReceiver);
					resetConnection(CONN_BOND_FAILED);
				}
			}
		}
	}

	/**
	 * The key must be stored before the connect is queued, because connectDevice and pairDevice
	 * refuse to act while authKey is null.
	 */
	public void connect(String deviceAddress, String authKey, boolean bond)
	{
		this.authKey = authKey;

		requestConnect(deviceAddress, bond);
	}

	public void requestConnect(String deviceAddress, boolean bond)
	{
		if (bond)
		{
			handler.obtainMessage(MSG_BOND_DEVICE, deviceAddress).sendToTarget();
		}
		else
		{
			handler.obtainMessage(MSG_CONNECT_GATT, deviceAddress).sendToTarget();
		}
	}

	/**
	 * CONN_OTHER (-1) is the reason published for a plain disconnect request.
	 */
	public void requestDisconnect()
	{
		handler.obtainMessage(MSG_DISCONNECT_GATT, CONN_OTHER).sendToTarget();
	}

	/**
	 * With a client, the reset happens later in onConnectionStateChange, which reads
	 * disconnectReason; clearing connecting first stops that callback from retrying.
	 */
	private void disconnectGatt(int reason)
	{
		connecting = false;

		disconnectReason = reason;

		if (gatt != null)
		{
			gatt.disconnect();
		}
		else
		{
			// No GATT client yet, so no disconnect callback will reset the connection
			if (bonding)
			{
				bonding = false;
				context.unregisterReceiver(bondReceiver);
			}
			resetConnection(reason);
		}
	}

	public String getDeviceAddress()
	{
		return deviceAddress;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public LiveData<DeviceControlState> getStateHolder()
	{
		return stateHolder;
	}

	public DataObservable getDataObservable()
	{
		return dataObservable;
	}

	/**
	 * Returns false both while connecting or connected and while the holder has no value.
	 */
	public boolean isDisconnected()
	{
		return stateHolder.getValue() != null
				&& stateHolder.getValue().getState() == CONN_STATE_DISCONNECTED;
	}

	/**
	 * Commands are written with a 0x12 lead byte, and data sent through sendData with 0x11.
	 */
	public void sendCommand(byte[] data)
	{
		handler.obtainMessage(MSG_WRITE_COMMAND, data).sendToTarget();
	}

	public void sendData(byte[] data)
	{
		handler.obtainMessage(MSG_WRITE_DATA, data).sendToTarget();
	}

	// Device answer to the key sent in sendKey(): 0x52, 0x01, status
	private boolean handleKeyReply(byte[] data)
	{
		// The reply needs more than two bytes, so a shorter one falls through to dataObservable.
		// Status 0 sends the key from connect, and any other status disconnects with
		// CONN_KEY_REJECTED.
		if (connecting && data.length > 2 && data[0] == 0x52 && data[1] == ByteUtils.hexToByte("01"))
		{
			if (data[2] == 0)
			{
				sendAuthData(authKey);
			}
			else
			{
				handler.obtainMessage(MSG_DISCONNECT_GATT, CONN_KEY_REJECTED).sendToTarget();
			}

			// Returning true keeps the reply out of dataObservable.
			return true;
		}

		return false;
	}

	// Device answer to the data sent in sendAuthData(): 0x52, 0x02, status
	private boolean handleAuthReply(byte[] data)
	{
		if (connecting && data.length > 2 && data[0] == 0x52 && data[1] == ByteUtils.hexToByte("02"))
		{
			// Status 0 completes setup; every non-zero status disconnects with CONN_AUTH_FAILED.
			if (data[2] == 0)
			{
				setStateConnected(deviceAddress, deviceName);
			}
			else if (data[2] == 1)
			{
				handler.obtainMessage(MSG_DISCONNECT_GATT, CONN_AUTH_FAILED).sendToTarget();
			}
			else
			{
				handler.obtainMessage(MSG_DISCONNECT_GATT, CONN_AUTH_FAILED).sendToTarget();
			}

			return true;
		}

		return false;
	}

	/**
	 * Ends the setup chain: a profile without auth is connected here, while others start the key
	 * exchange and are connected later by handleAuthReply.
	 */
	private void continueAfterMtu()
	{
		if (profile.isAuthRequired())
		{
			sendKey();
		}
		else
		{
			setStateConnected(deviceAddress, deviceName);
		}
	}

	private void sendKey()
	{
		// The first step sends the profile's key rather than authKey, queued as a command so the
		// written bytes start with 0x12.
		handler.obtainMessage(MSG_WRITE_COMMAND, ByteUtils.fromHex("01" + profile.getAuthKey())).sendToTarget();
	}

	private void sendAuthData(String authData)
	{
		handler.obtainMessage(MSG_WRITE_COMMAND, ByteUtils.fromHex("02" + authData)).sendToTarget();
	}

	private void resetConnection(int state)
	{
		// deviceAddress is cleared only after the disconnected state is published, so observers
		// learn which device dropped.
		retryCount = 0;
		connecting = false;
		writeCharacteristic = null;
		notifyCharacteristic = null;

		authKey = null;

		setStateDisconnected(state, deviceAddress);

		deviceAddress = null;
		disconnectReason = -1;

		// The client is closed and set to null, so the next connectDevice builds a new one.
		if (gatt != null)
		{
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * Example: {0x11, 0xA0} becomes {0xA0}, and {0x52, 0x03, 0x00} becomes {0x03, 0x00}; an empty
	 * array or any other lead byte is returned unchanged, and at most one byte is removed.
	 */
	private byte[] stripPrefix(byte[] data) {
		if (data.length > 0) {
			byte prefix = data[0];

			if (prefix == 0x11 || prefix == 0x12) {
				return Arrays.copyOfRange(data, 1, data.length);
			}
		}
		if (data.length > 0 && data[0] == 0x52) {
			return Arrays.copyOfRange(data, 1, data.length);
		}
		return data;
	}

	private void writeCommand(byte[] data)
	{
		byte[] cmd = prefixCommand(data);
		writeCharacteristic(cmd);
	}

	/**
	 * Example: {0x05, 0x06} becomes {0x12, 0x05, 0x06}, and an empty payload gives {0x12}.
	 */
	private byte[] prefixCommand(byte[] src)
	{
		byte[] dest = new byte[src.length + 1];
		dest[0] = 0x12;
		System.arraycopy(src, 0, dest, 1, src.length);

		return dest;
	}
	private void writeData(byte[] data) {
		byte[] cmd = prefixData(data);
		writeCharacteristic(cmd);
	}

	/**
	 * Same framing with 0x11, e.g. {0x05} becomes {0x11, 0x05}.
	 */
	private byte[] prefixData(byte[] src) {
		byte[] dest = new byte[src.length + 1];
		dest[0] = 0x11;
		System.arraycopy(src, 0, dest, 1, src.length);
		return dest;
	}

	/**
	 * A missing client, service or notify characteristic ends the link; a missing write
	 * characteristic is only noticed at the first write.
	 */
	private void enableNotifications(BluetoothGatt gatt)
	{
		if (gatt == null)
		{
			requestDisconnect();
			return;
		}

		BluetoothGattService service = gatt.getService(profile.getServiceUuid());

		if (service == null)
		{
			requestDisconnect();
			return;
		}

		writeCharacteristic = service.getCharacteristic(profile.getWriteUuid());
		notifyCharacteristic = service.getCharacteristic(profile.getNotifyUuid());

		if (notifyCharacteristic == null)
		{
			requestDisconnect();
			return;
		}

		// Enables notifications locally; the descriptor write below tells the device, and its
		// callback triggers the MTU request.
		gatt.setCharacteristicNotification(notifyCharacteristic, true);

		try {
			// Sleeping here blocks BleThread, so queued messages wait a second too.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(profile.getDescriptorUuid());
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * Each state change goes both to the LiveData holder and, on the calling thread, to
	 * stateObservable.
	 */
	private void setStateDisconnected(int reason, String address)
	{
		connecting = false;
		stateHolder.postValue(new DeviceControlState(CONN_STATE_DISCONNECTED, reason, address));
		stateObservable.setState(new DeviceControlState(CONN_STATE_DISCONNECTED, reason, address));
	}

	private void setStateConnecting(String address, String name)
	{
		connecting = true;
		stateHolder.postValue(new DeviceControlState(CONN_STATE_CONNECTING, address, name));
		stateObservable.setState(new DeviceControlState(CONN_STATE_CONNECTING, address, name));
	}

	private void setStateConnected(String address, String name)
	{
		connecting = false;
		stateHolder.postValue(new DeviceControlState(CONN_STATE_CONNECTED, address, name));
		stateObservable.setState(new DeviceControlState(CONN_STATE_CONNECTED, address, name));
	}

	/**
	 * Without a write characteristic or a client, the payload is dropped and the link is
	 * disconnected.
	 */
	private void writeCharacteristic(byte[] data)
	{
		if (writeCharacteristic == null || gatt == null)
		{
			requestDisconnect();
		}
		else
		{
			writeCharacteristic.setValue(data);
			gatt.writeCharacteristic(writeCharacteristic);
		}
	}

	private boolean connectDevice(String address)
	{
		if (bluetoothAdapter != null && address != null && context != null && authKey != null)
		{
			// For the same address with a client and no bond in progress, the client is reused
			// with gatt.connect(); the retry from onConnectionStateChange also takes this path.
			if (address.equals(deviceAddress) && gatt != null && !bonding)
			{
				setStateConnecting(deviceAddress, deviceName);
				return gatt.connect();
			}
			else
			{
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

				if (device == null)
				{
					return false;
				}

				// Set before connectGatt so a drop during setup is retried once.
				connecting = true;

				// A client for another device is disconnected, given a second, then closed before
				// it is replaced.
				if (gatt != null)
				{
					gatt.disconnect();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// Ignore
					}
					gatt.close();
					gatt = null;
				}

				gatt = device.connectGatt(context, false, gattCallback);

				deviceAddress = address;
				// onConnectionStateChange only retries when deviceName is non-null, so a device
				// that reports no name is never retried.
				deviceName = device.getName();

				setStateConnecting(deviceAddress, deviceName);

				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only a device in BOND_NONE is bonded first, connecting later through bondReceiver; any other
	 * bond state goes straight to connectDevice.
	 */
	private void pairDevice(String address)
	{
		if (bluetoothAdapter != null && address != null && context != null && authKey != null)
		{
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

			if (device != null)
			{
				if(device.getBondState() == BluetoothDevice.BOND_NONE)
				{
					// Stored before the receiver is registered so bondReceiver can match
					// broadcasts for this device.
					deviceAddress = address;
					setStateConnecting(deviceAddress, deviceName);
					
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					context.registerReceiver(bondReceiver, filter);
					
					BluetoothAdapter.getDefaultAdapter().startDiscovery();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();


					// Set before createBond so a BOND_NONE broadcast counts as failure; if
					// createBond returns false, the registration is undone at once.
					bonding = true;
					if (!device.createBond())
					{
						bonding = false;
						context.unregisterReceiver(bondReceiver);
						resetConnection(CONN_BOND_FAILED);
					}
				}
				else
				{
					connectDevice(address);
				}
			}
		}
	}

	private static final int CONN_STATE_DISCONNECTED = 0;
	private static final int CONN_STATE_CONNECTING = 1;
	private static final int CONN_STATE_CONNECTED = 2;

	/**
	 * Reasons published with a disconnected state.
	 */
	private static final int CONN_OTHER = -1;
	private static final int CONN_KEY_REJECTED = 1;
	private static final int CONN_AUTH_FAILED = 2;
	private static final int CONN_BOND_FAILED = 4;

	private static final int MSG_CONNECT_GATT     = 0x0a;
	private static final int MSG_DISCONNECT_GATT  = 0x14;
	private static final int MSG_BOND_DEVICE      = 0x0f;
	private static final int MSG_REQ_MTU          = 0x1e;
	private static final int MSG_DISCOVER_SERVICES = 0x28;
	private static final int MSG_GATT_NOTIFY      = 0x32;
	private static final int MSG_WRITE_COMMAND    = 0x3c;
	private static final int MSG_WRITE_DATA       = 0x46;

	/**
	 * Runs on BleThread and returns true for every message; codes not listed are ignored.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_BOND_DEVICE:
			{
				String address = (String) msg.obj;
				pairDevice(address);
			}
			break;
			case MSG_CONNECT_GATT:
			{
				String address = (String) msg.obj;
				connectDevice(address);
			}
			break;
			case MSG_DISCONNECT_GATT:
			{
				// Unboxes msg.obj, so every sender of MSG_DISCONNECT_GATT must pass an Integer.
				int reason = (Integer) msg.obj;
				disconnectGatt(reason);
			}
			break;
			case MSG_WRITE_DATA:
			{
				byte[] data = (byte[]) msg.obj;
				writeData(data);
			}
			break;
			case MSG_WRITE_COMMAND:
			{
				byte[] data = (byte[]) msg.obj;
				writeCommand(data);
			}
			break;
			case MSG_GATT_NOTIFY:
			{
				BluetoothGatt gatt = (BluetoothGatt) msg.obj;
				enableNotifications(gatt);
			}
			break;
			case MSG_REQ_MTU:
			{
				BluetoothGatt gatt = (BluetoothGatt) msg.obj;
				// onMtuChanged continues setup whatever MTU is granted.
				gatt.requestMtu(132);
			}
			break;
			case MSG_DISCOVER_SERVICES:
			{
				BluetoothGatt gatt = (BluetoothGatt) msg.obj;
				gatt.discoverServices();
			}
			break;
		}
		
		return true;
	}
}
