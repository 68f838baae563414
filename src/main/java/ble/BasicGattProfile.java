/*
 * Supplies a fixed set of UUIDs for the service, write, notify, ack and notification descriptor,
 * and turns authentication off, so BleConnection reports the link as connected right after the MTU
 * exchange without sending any key.
 */
package ble;

import java.util.UUID;

public class BasicGattProfile implements GattProfile
{
	private final static UUID serviceUuid = UUID.fromString("0000fe59-0000-0000-0000-000000000000");
	private final static UUID ackUuid = UUID.fromString("0000FFFF-0000-0000-0000-000000000000");
	private final static UUID writeUuid = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
	private final static UUID notifyUuid = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
	private final static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Override
	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	@Override
	public boolean isAuthRequired() {
		return false;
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
		// BleConnection only calls this from sendKey, which runs only when isAuthRequired is true,
		// so this null is never used there.
		return null;
	}
}
