package de.miteno.virtuballlib.Bluetooth;

/**
 * Interface of connection state listener
 */
public interface BtConnectedStateListener {
	/**
	 * called if connect state is changed 
	 * @param state the connection state
	 */
	public void connected(int state);
}
