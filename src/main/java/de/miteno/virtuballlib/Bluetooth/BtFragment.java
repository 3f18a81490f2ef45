package de.miteno.virtuballlib.Bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.miteno.virtuballlib.DeviceListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for starting client and server
 * just put this fragment inside your MainActivity
 * It contains all necessary receiver methods
 */
public class BtFragment extends Fragment implements BtServiceReceiverListener{

	// bluetooth state listener
	private List<BtConnectedStateListener> mBtConnectedStateListener;	
	
	BtAntenna[] mAntennas;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BtService mBtService;
	

	// Request codes for intend unsed as parameter in startActivityForResult() 
	private final int REQUEST_ENABLE_BT_SERVER = 1;
	private final int REQUEST_ENABLE_BT_CLIENT = 2;
	private final int REQUEST_CONNECT_DEVICE = 3;

	// is client (if true) or server
	private boolean mClient;
	
    /**
     * creates a new instance
     */
	public  BtFragment()
	{
		mBtConnectedStateListener= new ArrayList<BtConnectedStateListener>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mBtService = BtService.getInstance();		
		// BtService is a singleton and keeps this listener until onDestroy.
		mBtService.addReceiverListener(this);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Communicator.instance();
		mClient = false;
		

		mAntennas = new BtAntenna[2];	
	} 

	/**
	 * call these method inside of your fragment
	 * it creates the antennas for the given image views
	 * @param imageIds the two images [0] is the server image [1] is the client image
	 */
	public void createAntenna(int[] imageIds)
	{

		// Requires onCreate to have run, since mAntennas is allocated there. The activity's views
		// must exist, and imageIds must hold at least two ids: [0] server, [1] client.
		for (int i=0;i<2;i++) 
		{
			ImageView imView = (ImageView) getActivity().findViewById(imageIds[i]);
			// Antennas of an earlier call stop and are no longer told the states.
			if (mAntennas[i] != null) {mAntennas[i].cancel(); mBtConnectedStateListener.remove(mAntennas[i]);}
			
	
			mAntennas[i] = new BtAntenna(imView,this.getActivity());
			
			// Each antenna gets every service state but shows it only while active, so both start
			// inactive.
			addConnectedStateListener(mAntennas[i]); 
			mAntennas[i].setActive(false);
		}	
	}	
	
	@Override
	public void onStart() {		
		super.onStart();
	}
	
	public void addConnectedStateListener(BtConnectedStateListener state) {
		mBtConnectedStateListener.add(state);
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();	    
		// Stop the Bluetooth service
		if (mBtService != null) {mBtService.stop(); mBtService.removeReceiverListener(this);}
		for (BtAntenna antenna : mAntennas) if (antenna != null) antenna.cancel();
	}	
	
	/**
	 * starts the bluetooth client, this function should be called in the onClick method of 
	 * a button
	 */
	public void startClient (View v) {
		// Cancels first so any listener, connector or connection from the previous role is closed
		// before switching. This blocks for about one second whenever the state is not NONE.
		mBtService.cancel();
		// Check for bluetooth and start
		if (mBluetoothAdapter == null) return;
			// The role flag feeds isClient()/isServer(). It is set before the enable request
			// because that request finishes later in onActivityResult.
			mClient = true;
			mAntennas[0].setActive(false);	
			mAntennas[1].setActive(true);				
			
			// If Bluetooth is off, the user is asked to enable it, and the device list opens only
			// after REQUEST_ENABLE_BT_CLIENT returns OK.
			if (!mBluetoothAdapter.isEnabled()) {				
			
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT_CLIENT);				
			} else {			
				getDeviceList();
			}		
	}
	
	/**
	 * starts the bluetooth server, this function should be called in the onClick method of 
	 * a button
	 */	
	public void startServer (View v) { 
		
		mBtService.cancel();
		// Check for bluetooth and start
		if (mBluetoothAdapter == null) return;
		
			mClient = false;
			mAntennas[0].setActive(true);	
			mAntennas[1].setActive(false);		
		
			if (!mBluetoothAdapter.isEnabled()) {				
	            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_SERVER);				
			} else {
				mBtService.start();					
			}		
	}
	
    // OnActivityResult is called on receiving intends from bluetooth settings or the device list
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // A result other than OK (user declined or backed out) leaves the service idle.
        switch (requestCode) {
        	case REQUEST_ENABLE_BT_SERVER: 
        		// When the request to enable Bluetooth returns
        		if (Activity.RESULT_OK == resultCode) {
        			// start server connection
        			mBtService.start();        			
        		} break;
        	case REQUEST_ENABLE_BT_CLIENT:
        		if (Activity.RESULT_OK == resultCode) {
        			// start device discovery        			
        			getDeviceList();        			
        		} break;        		
	        case REQUEST_CONNECT_DEVICE:
	            if (resultCode == Activity.RESULT_OK) {
	                connectDevice(data);	            	
	            } 
	            break; 	            
        }
    } 
    
    private void getDeviceList() {
    	// Launch the DeviceListActivity to see devices and do scan
    	Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
    	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BLuetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBtService.connect(device);
    } 
	
    /**
     * Write to the connection
     * @param out The bytes to write
     */
    public void write(byte[] out) {
    	if (mBtService != null) {
    		mBtService.write(out);
    	}
    }
	
	@Override
	public void receive(byte[] data, int size, int errorCode) {
		//do nothing
	}
		
	@Override
	public void connected(int val) {
		// Forwards each service state to every registered listener, on whatever thread the service
		// reported it from.
		for (int i=0;i<mBtConnectedStateListener.size();i++) 
		{
			Log.d("btfra","called connected in fragment val :"+val);
			mBtConnectedStateListener.get(i).connected(val);
		}
	}	
	
	public boolean isClient()
	{
		// True only while connected and this fragment last started in the client role.
		return 	(BtService.STATE_CONNECTED == mBtService.getState()) && mClient;
	}
	
	public boolean isServer()
	{
		return 	(BtService.STATE_CONNECTED == mBtService.getState()) && !mClient;
	}
}
