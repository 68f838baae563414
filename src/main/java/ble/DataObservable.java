/*
 * Keeps the latest notification payload; observers are notified without an argument and read it
 * through getData.
 */
package ble;

import java.util.Observable;

public class DataObservable extends Observable
{
	private byte[] data;

	public synchronized byte[] getData()
	{
		return data;
	}

	synchronized void setData(byte[] data)
	{
		this.data = data;
		setChanged();
		notifyObservers();
	}
}
