/*
 * Holds one connection snapshot built by BleConnection and read only through getters. Each
 * constructor fills a subset of the fields, so any address or name left unset stays null. The
 * constructor that takes a name sets the reason to -1.
 */
package ble;

public class DeviceControlState
{
	private int state;
	private int reason;
	private String address;
	private String name;

	DeviceControlState(int state, int reason)
	{
		this.state = state;
		this.reason = reason;
	}

	public int getReason()
	{
		return reason;
	}

	public String getAddress()
	{
		return address;
	}

	public String getName()
	{
		return name;
	}

	public int getState()
	{
		return state;
	}

	DeviceControlState(int state, int reason, String address)
	{
		this.state = state;
		this.reason = reason;
		this.address = address;
	}

	DeviceControlState(int state, String address, String name)
	{
		this.state = state;
		this.address = address;
		this.name = name;
		this.reason = -1;
	}
}
