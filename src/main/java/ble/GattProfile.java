/*
 * Supplies the UUIDs, auth flag and key that BleConnection uses to set up and authenticate a link.
 */
package ble;

import java.util.UUID;

public interface GattProfile
{
	UUID getServiceUuid();
	boolean isAuthRequired();
	UUID getWriteUuid();
	UUID getNotifyUuid();
	UUID getAckUuid();
	UUID getDescriptorUuid();
	String getAuthKey();
}
