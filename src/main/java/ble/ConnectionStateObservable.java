/*
 * Holds the latest connection state and passes each new one to observers as the notify argument.
 */
package ble;

import java.util.Observable;

public class ConnectionStateObservable extends Observable
{
	private DeviceControlState state;

	synchronized void setState(DeviceControlState deviceControlState)
	{
		state = deviceControlState;
		setChanged();
		notifyObservers(state);
	}
}
