package de.miteno.virtuballlib.Bluetooth;

/**
 * Interface of receiver listener
 */
public interface BtServiceReceiverListener
{
	/**
	 * Function is called if new data received
	 * @param data pointer to byte array
	 * @param length data length (byte count)
	 * @param error error code, 0 if no error
	 */
	public void receive(byte[] data, int length, int error);
	/**
	 * called if connection state is changed 
	 * @param state the connection state
	 */
	public void connected(int state); 
}
