package de.miteno.virtuballlib.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth Service for the virtuball server/client connection
 */
public class BtService {
	
	/** indicates no connection */
	public static final int STATE_NONE = 0;       
	/** indicates listening only (waiting for connection) */
	public static final int STATE_LISTEN = 1;   
	/** indicates connecting */
	public static final int STATE_CONNECTING = 2; 
	/** indicates connected  */
	public static final int STATE_CONNECTED = 3;  
	/** just a name */
	private static final String NAME = "BluetoothChat";
	/** ID for virtuball */
	private static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a62");
	
	/**  Singleton instance */
	private static BtService mInstance;
	
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothServerSocket mServerSocket;

	/** Connector instance */
	private Connector mConnector;
	/** Connection instance */
	private Connection mConnection;
	/** Listener instance */
	private Listener mListener;

	/** list of receiver listener */
	private List<BtServiceReceiverListener> mBtServiceReceiverListenerList = new CopyOnWriteArrayList<BtServiceReceiverListener>();

	/** current connection state */
	private int mState;
    
    /** private Constructor (singleton design pattern) */
    private BtService() {

    }
    
    /**
     * get Singleton instance
     * @return Instance
     */
    public static BtService getInstance() {
    	// Created lazily on first call; this method is not synchronized.
    	if (mInstance == null) mInstance = new BtService();
    	return mInstance;
    }

	/**
	 * add ReceiverListener to listen to Service
	 * @param listener the listener to add
	 */
	public void addReceiverListener(BtServiceReceiverListener listener) {
		mBtServiceReceiverListenerList.add(listener);
	}    

	/**
	 * remove a ReceiverListener, e.g. when its fragment is destroyed
	 * @param listener the listener to remove
	 */
	public void removeReceiverListener(BtServiceReceiverListener listener) {
		mBtServiceReceiverListenerList.remove(listener);
	}
	
    /**
     * check if connection exist
     * @return true if connected
     */
    public boolean connected() {
    	return STATE_CONNECTED == mState;
    }
    
    /**
     * Cancel (abort connection)
     */
    public void cancel()
    {
    	// Does nothing while the state is NONE. Otherwise it stops all three workers, reports
    	// NONE, and blocks the caller for one second.
    	if (mState != STATE_NONE)
    	{
    		if (mConnector != null) {mConnector.cancel(); mConnector=null;}
    		if (mConnection != null) {mConnection.cancel(); mConnection=null;}    		
    		if (mListener != null) {mListener.cancel(); mListener=null;}
    		mState= STATE_NONE;
    		broadcastConnectionState();
    		try { Thread.sleep(1000); } catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Set the current state of the connection	
     * @param state  An integer defining the current connection state
     */
    private void setState(int state) {
    	mState = state;
    }    
     
	    
	/**
	 * Start the chat service. Specifically start Listen and set the state to listen
	 */
	public synchronized void start() {
		Log.d("ContentValues", "start");

	    // Cancel any thread currently running a connection
	    if (mConnector != null) {mConnector.cancel(); mConnector = null;}
	    if (mConnection != null) {mConnection.cancel(); mConnection = null;}	    

	    // At most one Listener exists; an existing one is kept. The new Listener's constructor
	    // sets LISTEN and broadcasts it.
	    if (mListener == null) {
	    	mListener = new Listener();
	    	mListener.start();
	    }
	}
	
	/**
	 * Does nothing
	 */
	public synchronized void stop() {

 
	}	
	
	/**
	 * Start the Connector
	 * @param device The BluetoothDevice to connect
	 */
	public synchronized void connect(BluetoothDevice device) {
		Log.d("ContentValues", "connect to: " + device);
	    
		// Cancel any thread attempting to make a connection
		if (mState == STATE_CONNECTING) {
			if (mConnector != null) {mConnector.cancel(); mConnector = null;}
		}
	
	    // Cancel any thread currently running a connection
	    if (mConnection != null) {mConnection.cancel(); mConnection = null;}

	    mConnector = new Connector(device);
	    mConnector.start();
	}	
	
	/**
	 * Called from the Listener and Connector threads. When the Listener calls it, cancelling
	 * mListener closes the caller's own server socket and sleeps 1 s; the Listener loop then ends
	 * because the state is CONNECTED.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		Log.d("ContentValues", "connected!");
		// Cancel the thread that completed the connection
		if (mConnector != null) {mConnector.cancel(); mConnector = null;}

		// Cancel any thread currently running a connection
		if (mConnection != null) {mConnection.cancel(); mConnection = null;}

		// Cancel the accept thread because we only want to connect to one device
		if (mListener != null) {mListener.cancel(); mListener = null;}

		// Start the thread to manage the connection and perform transmissions
		mConnection = new Connection(socket);
		mConnection.start();
	}
	
	/**
	 * Indicate that the connection attempt failed and notify the listeners.
	 */
	private void connectionFailed() {
		// If start() creates a new Listener, its constructor sets LISTEN, so the broadcast below
		// reports LISTEN. If a Listener already exists, NONE is reported.
		setState(STATE_NONE);
		
		// Start the service over to restart listening mode
		start();
		broadcastConnectionState();
	}	
	
	/**
	 * Indicate that the connection was lost and notify the listeners.
	 */
	private void connectionLost() {
		setState(STATE_NONE);

		// Start the service over to restart listening mode
		start();		
		broadcastConnectionState();
	}
	
	
	/**
	 * Perform the actual work of listening for incoming connections and 
	 * handle the connection. 
	 */
	private class Listener extends Thread {
	    private final BluetoothServerSocket mmServerSocket;
	    /** set by cancel(), so that the end of run() is not taken for a failure */
	    private volatile boolean mmCancelled;

	    public Listener() {
	        BluetoothServerSocket tmp = null;
	
	        // Create a new listening server socket
	        try {
	            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);            
	        } catch (IOException e) {
	            Log.e("ContentValues", "Socket listen() failed", e);
	        }
	        // If creating the socket failed, this stays null and run() ends at once, reporting NONE.
	        mmServerSocket = tmp;
	        setState(STATE_LISTEN);
	        broadcastConnectionState();
	    }
	 
	    
	    @Override
		public void run() {
	        Log.d("ContentValues", "Socket BEGIN Listener" + this +" "+ mmServerSocket);
	        setName("Listener");
	        BluetoothSocket socket = null;	
	        // Listen to the server socket if we're not connected		
	        while (mState != STATE_CONNECTED) {
	            // This is a blocking call and will only return on a
	            // successful connection or an exception
                if (mmServerSocket == null) break;
	     	        		
	            try { 	            	
	                socket = mmServerSocket.accept();	                
	            } catch (IOException e) {
	                Log.e("ContentValues", "Socket accept() failed", e);
	                break;
                }                
	            // If a connection was accepted
	            if (socket != null) {
	                synchronized (BtService.this) {
	                    // The state is checked under the service lock, the same lock connect() and
	                    // connected() hold.
	                    switch (mState) {
	                    case STATE_LISTEN:
	                    case STATE_CONNECTING:
	                        // Situation normal. Start the connected thread.
	                    	connected(socket, socket.getRemoteDevice());
	                        break;
	                    case STATE_NONE:
	                    case STATE_CONNECTED:
	                        // Either not ready or already connected. Terminate new socket.
	                        try {
	                            socket.close();
	                        } catch (IOException e) {
	                            Log.e("ContentValues", "Could not close unwanted socket", e);
	                        }
	                        break;
	                    }
	                }			
	            }
	        }
	        // Ended without cancel(), e.g. the adapter was switched off: no one listens any more.
	        synchronized (BtService.this) {
	            if (!mmCancelled) {mListener = null; setState(STATE_NONE); broadcastConnectionState();}
	        }
            Log.i("ContentValues", "END Listener");			
	    }
	
	    public void cancel() {
	        Log.d("ContentValues", "Socket cancel " + this);
	        mmCancelled = true;
	        if (mmServerSocket != null)
            {
                try {
                    mmServerSocket.close();
					// Closing makes a blocked accept() throw and end the Listener. The calling
					// thread then waits one more second.
					Thread.sleep(1000);

				} catch (IOException e) {
	                Log.e("ContentValues", "Socket close() of server failed", e);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
	    }
	}
	
	/**
	 * Start the Connector with the given device
	 */
	private class Connector extends Thread {
	    private final BluetoothSocket mmSocket;
	    private final BluetoothDevice mmDevice;
	    /** set by cancel(), so that the closed socket is not taken for a failed connection */
	    private volatile boolean mmCancelled;
	
	    public Connector(BluetoothDevice device) {
	        mmDevice = device;
	        BluetoothSocket tmp = null;
	
	        // Get a BluetoothSocket for a connection with the
	        // given BluetoothDevice
	        try {
	            tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
	        } catch (IOException e) {
	            Log.e("ContentValues", "Socket create() failed", e);
	        }
	        mmSocket = tmp;
	        // The state is set on the caller's thread, before run() starts.
	        setState(STATE_CONNECTING);            
	        broadcastConnectionState();	
	    }
	
	    @Override
		public void run() {
	        Log.i("ContentValues", "BEGIN Connector");
	        setName("Connector");
	
	        // Always cancel discovery
	        mBluetoothAdapter.cancelDiscovery();
	
	        // Make a connection to the BluetoothSocket
	        try {
	            // This is a blocking call and will only return on a
	            // successful connection or an exception
	            mmSocket.connect();
	        } catch (IOException e) {
	            // Close the socket
	            try {
	                mmSocket.close();
	            } catch (IOException e2) {
	                Log.e("ContentValues", "unable to close()  socket during connection failure", e2);
	            }
	            if (!mmCancelled) connectionFailed();
	            return;
	        }
	
	        // Reset the Connector because we're done
	        synchronized (BtService.this) {
	            // Cleared under the service lock so that connected() does not cancel this
	            // Connector, which would close the socket that just connected.
	            mConnector = null;
	        }
	
	        // Start the connected thread
	        connected(mmSocket, mmDevice);
	    }
	
	    public void cancel() {
	        mmCancelled = true;
	        try {
	            mmSocket.close();
	        } catch (IOException e) {
	            Log.e("ContentValues", "close() of connect  socket failed", e);
	        }
	    }
	}	

	/**
	 * This class performs the actual connection between two devices 
	 */
	private class Connection extends Thread {
	    private final BluetoothSocket mmSocket;
	    private final InputStream mmInStream;
	    private final OutputStream mmOutStream;
	    /** set by cancel(), so that the closed socket is not taken for a lost connection */
	    private volatile boolean mmCancelled;
	
	    public Connection(BluetoothSocket socket) {
	        Log.d("ContentValues", "create Connection: ");
	       
	        mmSocket = socket;
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;
	        
	        // Get the BluetoothSocket input and output streams
	        try {
	            tmpIn = socket.getInputStream();
	            tmpOut = socket.getOutputStream();
	        } catch (IOException e) {
	            Log.e("ContentValues", "temp sockets not created", e);
	        }
	
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
	        setState(STATE_CONNECTED);
	        broadcastConnectionState();	        
	    }
	
	    @Override
		public void run() {
	        Log.i("ContentValues", "BEGIN Connection");
	        
	        // One buffer is reused for every read. Listeners get the same array and must copy any
	        // data they keep before returning. The count from read() is passed on unchecked.
	        byte[] buffer = new byte[1024];
	        int bytes;
	
	        // Keep listening to the InputStream while connected
	        while (mState == STATE_CONNECTED) {
	            try {        	
	                // Read from the InputStream
	            	bytes = mmInStream.read(buffer);
	            	
	            	for (int i=0;i<mBtServiceReceiverListenerList.size();i++) {
	            		mBtServiceReceiverListenerList.get(i).receive(buffer,bytes,0);
	            	}
	            } catch (IOException e) {
	                Log.e("ContentValues", "disconnected", e);
	                if (!mmCancelled) connectionLost();
	                break;
	            }
	        }
	    }
	
	    /**
	     * Write to the connected OutStream.
	     * @param buffer  The bytes to write
	     */
	    public void write(byte[] buffer) {
	        try {
	        	mmOutStream.write(buffer);
	            mmOutStream.flush(); 	            
	            
	        } catch (IOException e) {
	            Log.e("ContentValues", "Exception during write", e);
	        }
	    }
	
	    public void cancel() {
	        mmCancelled = true;
	        try {
	        	mmOutStream.close();
	        	mmInStream.close();
	            mmSocket.close();
	        } catch (IOException e) {
	            Log.e("ContentValues", "close() of connect socket failed", e);
	        }
	    }

	}	
	
	
	/**
	 * Write to the Connection in an un-synchronized manner
	 * @param out The bytes to write
	 * @see Connection#write(byte[])
	 */
	public boolean write(byte[] out) {
	    Connection r;
	    // Synchronize a copy of the Connection
	    synchronized (this) {	
	        // Returns false unless connected. The actual write happens outside the lock so that a
	        // slow write does not hold up state changes.
	        if (mState != STATE_CONNECTED) return false;
	        r = mConnection;
	    }
	    // Perform the write unsynchronized
		r.write(out);    	    
	    return true;
	}	
	
	/**
	 * returns the current connection state
	 * @return state
	 */
	public synchronized int getState() {
		return mState;
	}
	
	/**
	 * send connection state using receiver listener
	 */
	public void broadcastConnectionState() {
		for (int i=0;i<mBtServiceReceiverListenerList.size();i++) {
			// Runs on whichever thread changed the state, so listeners must move UI work to the UI
			// thread themselves.
			mBtServiceReceiverListenerList.get(i).connected(mState);
		}
	}	
	
}
