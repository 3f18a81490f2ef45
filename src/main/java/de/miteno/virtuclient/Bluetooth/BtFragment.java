/*
 * Lets the user pick the server or the client role for a Bluetooth link and passes the shared
 * BtService's connection state on to listeners. The listeners include two antenna views, which are
 * rebuilt in each onStart. If Bluetooth is off, a system request is started first, and
 * onActivityResult picks up the flow by its request code. For the server role, that flow starts
 * the service. For the client role, it opens the device list and then connects to the chosen
 * address. isClient and isServer combine the service state with the last role chosen.
 */
package de.miteno.virtuclient.Bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.miteno.virtuballlib.Bluetooth.BtAntenna;
import de.miteno.virtuballlib.Bluetooth.BtConnectedStateListener;
import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.Bluetooth.BtServiceReceiverListener;
import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.DeviceListActivity;
import de.miteno.virtuclient.R;

import java.util.ArrayList;
import java.util.List;

public class BtFragment extends Fragment implements BtServiceReceiverListener
{
	/**
	 * Request codes tell onActivityResult which request a reply belongs to; the two enable codes
	 * let the same system dialog end in either a server start or a device pick.
	 */
	private final int	REQUEST_ENABLE_BT_SERVER	= 1;
	private final int	REQUEST_ENABLE_BT_CLIENT	= 2;
	private final int	REQUEST_CONNECT_DEVICE		= 3;

	private BluetoothAdapter					mBluetoothAdapter;

	/**
	 * Called in order of addition by connected(); antennas are added in onStart and removed in
	 * onStop, so a restart does not register them twice.
	 */
	private List<BtConnectedStateListener>	mBtConnectedStateListener;
	private BtService						mBtService;
	/**
	 * Index 0 lights for the server role and index 1 for the client role.
	 */
	BtAntenna[]								mAntennas;
	
	private	boolean							mClient;

	public BtFragment ()
	{
		mBtConnectedStateListener = new ArrayList<BtConnectedStateListener>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mBtService = BtService.getInstance();
		// Registration lets the service call receive and connected here; it is undone in
		// onDestroy.
		mBtService.addReceiverListener(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Communicator.instance();
		mClient = false;
	}

	public void addConnectedStateListener (BtConnectedStateListener l)
	{
		mBtConnectedStateListener.add (l);
	}
	
	@Override
	public void onStart ()
	{
		// A new array each start replaces the antennas of any earlier start.
		mAntennas = new BtAntenna[2];
		super.onStart();
		// antenna views are looked up by name: imageView0, imageView1
		for (int i=0 ; i<2; i++)
		{
			try 
			{
				// Reflection reads the int constant from the generated R.id class, e.g. i=1 reads
				// field imageView1; if a field is missing the loop stops and the later entries
				// stay null.
				int tid = (Integer) R.id.class.getField("imageView"+i).get(null);
				ImageView t = (ImageView) getActivity().findViewById(tid);
				mAntennas[i] = new BtAntenna (t, getActivity());
				addConnectedStateListener (mAntennas[i]);
				mAntennas[i].setActive (false);
			} 
			catch (IllegalAccessException e) { e.printStackTrace(); break;
			} 
			catch (NoSuchFieldException e) { e.printStackTrace(); break; }
		}
	}
	
	/**
	 * The antennas are made again in onStart: these stop and are no longer told the states.
	 */
	@Override
	public void onStop ()
	{
		super.onStop();
		// The null check covers entries left empty when the lookup in onStart stopped early.
		for (int i=0; i<2; i++)
		{
			if (null != mAntennas[i])
			{
				mAntennas[i].cancel();
				mBtConnectedStateListener.remove (mAntennas[i]);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (null != mBtService)
		{
			mBtService.stop();
			mBtService.removeReceiverListener(this);
		}
	}
	
	/**
	 * Needs onStart to have filled mAntennas; if Bluetooth is off, the device list opens only
	 * after the user enables it, in onActivityResult.
	 */
	public void startClient (View view)
	{
		if (null != mBluetoothAdapter) 
		{
			mClient = true;
			mAntennas[0].setActive(false);
			mAntennas[1].setActive(true);
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_CLIENT);
			} 
			else
			{
				getDeviceList();
			}
		}
	}

	public void startServer (View view)
	{
		if (null != mBluetoothAdapter) 
		{
			mClient = false;
			mAntennas[0].setActive(true);
			mAntennas[1].setActive(false);
			if (!mBluetoothAdapter.isEnabled()) 
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_SERVER);
			} else 
			{
				mBtService.start();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any result other than RESULT_OK, such as a declined enable request, does nothing, and
		// the role and antennas stay as already set.
		switch (requestCode) 
		{
			case REQUEST_ENABLE_BT_SERVER:
				if (Activity.RESULT_OK == resultCode)
				{
					mBtService.start();
				}
				break;

			case REQUEST_ENABLE_BT_CLIENT:
				if (Activity.RESULT_OK == resultCode)
				{
					getDeviceList();
				}
				break;

			case REQUEST_CONNECT_DEVICE:
				if (resultCode == Activity.RESULT_OK) 
				{
					// The Intent carries the picked device address under
					// DeviceListActivity.EXTRA_DEVICE_ADDRESS.
					connectDevice(data);
				}
				break;
		}
	}

	private void getDeviceList()
	{
		Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	private void connectDevice(Intent data)
	{
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBtService.connect(device);
	}
	
	public void write(byte[] out)
	{
		if (null != mBtService)
		{
			// Without a service, the bytes are dropped.
			mBtService.write(out);
		}
	}

	@Override
	public void receive(byte[] data, int count, int error)
	{ }

	@Override
	public void connected(int connected) 
	{
		// Each listener gets the state value unchanged.
		for (int i=0; i<mBtConnectedStateListener.size(); i++) 
		{
			mBtConnectedStateListener.get(i).connected (connected);
		}
	}
	
	/**
	 * True only while the service is in STATE_CONNECTED and the last role chosen was client.
	 */
	public boolean isClient ()
	{
		return ((BtService.STATE_CONNECTED == mBtService.getState()) && mClient);
	}
	
	/**
	 * mClient starts false, so a connection made before any role was chosen counts as server.
	 */
	public boolean isServer ()
	{
		return ((BtService.STATE_CONNECTED == mBtService.getState()) && !mClient);
	}	
}
