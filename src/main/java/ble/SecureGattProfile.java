/*
 * Profile with authentication on: after the MTU exchange, BleConnection sends "01" plus getAuthKey
 * as a command and reports connected only after the device's 0x52 replies accept both key steps.
 */
package ble;

import java.util.UUID;

public class SecureGattProfile implements GattProfile
{
	private final static UUID serviceUuid = UUID.fromString("b7300001-db21-41a6-961c-ddf1dfe5ec7e");
	private final static UUID ackUuid     = UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
	private final static UUID writeUuid	  = UUID.fromString("b7300002-db21-41a6-961c-ddf1dfe5ec7e");
	private final static UUID notifyUuid  = UUID.fromString("b7300003-db21-41a6-961c-ddf1dfe5ec7e");
	private final static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Override
	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	@Override
	public boolean isAuthRequired() {
		return true;
	}

	@Override
	public UUID getWriteUuid()
	{
		return writeUuid;
	}

	@Override
	public UUID getNotifyUuid()
	{
		return notifyUuid;
	}

	@Override
	public UUID getAckUuid()
	{
		return ackUuid;
	}

	@Override
	public UUID getDescriptorUuid()
	{
		return descriptorUuid;
	}

	@Override
	public String getAuthKey() {
		// A fixed string that sendKey puts after "01" and passes to ByteUtils.fromHex, so it is
		// read as hex digits.
		return "112233445566";
	}
}
