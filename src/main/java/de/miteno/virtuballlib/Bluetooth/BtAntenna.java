package de.miteno.virtuballlib.Bluetooth;

import android.app.Activity;
import android.widget.ImageView;

import de.miteno.virtuballlib.R;

import java.util.Timer;
import java.util.TimerTask;

public class BtAntenna implements BtConnectedStateListener{
	ImageView mImage;
	Activity mActivity;
	
	boolean mActive;
	int mConnectedState,mNewState;
	int counter;
	Timer mTimer;
	
	public BtAntenna(ImageView image,Activity activity)
	{
		mActivity = activity;
		mImage = image;
		mConnectedState = -1;
		mNewState = -1;
		
		mTimer = new Timer();
		// Ticks every 400 ms starting at once, until cancel(); each tick hands the image change to
		// the UI thread, since views may only be changed there.
		mTimer.scheduleAtFixedRate(new setImage(), 0, 400);
	}

	/**
	 * stops the animation timer, when the antenna's screen is gone
	 */
	public void cancel()
	{
		mTimer.cancel();
	}
	
	@Override
	public void connected(int val) {
		// An inactive antenna turns every state into STATE_NONE, so only the active one shows
		// progress.
		if (!mActive) val = BtService.STATE_NONE;
		
		mNewState = val;
		
	}
	
	public void setActive(boolean active)
	{
		mActive = active;
		mImage.setImageResource(R.drawable.grau);	
	}

	private class setImage extends TimerTask {
		@Override
		public void run() {
			if (mActive) { 

				// Restarts the animation at its first frame whenever the state changes.
				if (mNewState != mConnectedState) counter = 0;
				
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// One read of the state, so the state recorded below is the one drawn.
						int newState = mNewState;
						switch (newState) 
						{
						case BtService.STATE_NONE:
							if (newState != mConnectedState) mImage.setImageResource(R.drawable.grau);
							break;
							
						case BtService.STATE_LISTEN:
						case BtService.STATE_CONNECTING:
							// Shows three frames in turn, one per 400 ms tick, so one full cycle
							// takes 1.2 s.
							switch (counter % 3)
							{
							case 0:
								mImage.setImageResource(R.drawable.grauschwarz);
								break;
							case 1:
								mImage.setImageResource(R.drawable.grauschwarz1);
								break;
							case 2:
								mImage.setImageResource(R.drawable.grauschwarz2);
								break;
							default:
								break;
							}
							counter ++;
							break;							
						case BtService.STATE_CONNECTED:							
							if (newState != mConnectedState) mImage.setImageResource(R.drawable.schwarz);	
							break;
						default:
							break;
						}
						// Remembering the shown state makes the fixed images for NONE and
						// CONNECTED load only once per change.
						mConnectedState = newState;
					}
				});
			}
		}
	}
}
