/*
 * Moves the paddle once per update and keeps its translation matrix. When a PaddleUpdater is
 * attached, the position is copied from it. Otherwise an impulse from a Bot or from accelerometer
 * tilt is scaled by elapsed time, clamped to the table and sent through Communicator. Sensor
 * callbacks store the latest reading, and the first valid one after creation or resetAccel becomes
 * the neutral tilt. Agility is read from GamesModel once, at construction.
 */
package de.miteno.virtuballlib.game.model;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.game.Bot;

public class PaddleModel implements SensorEventListener 
{
	private HitData mHitData;
	/**
	 * Travel per millisecond at full impulse: 16 ms at impulse 1 moves about 0.061.
	 */
	private final double mMaxSpeed = 0.0038;	
	private Matrix4f mMatrix = new Matrix4f();
	private long mCurrentTime;
	private long mLastTime;
	private boolean mImpulseValid;
	private float mSensorImpulsX;
	private float mSensorImpulsY;
	private int mRandomSeed;
	private PaddleUpdater mPaddleUpdater = null;
	private float mAgility;
	private Sensor mAccelerometer;
	private float mInitialAccX;
	private float mInitialAccY;
	private float mAccelX;
	private float mAccelY;
	/**
	 * Cleared by resetAccel so the next valid reading becomes the new neutral.
	 */
	private boolean mInitialAccdataSet = false;
	private boolean mSensordataValid = false;
	private Bot mBot = null;

	public PaddleModel() 
	{
		mHitData= new HitData();
		mLastTime = 0;
		mAgility = GamesModel.instance().paddleAgility();
	}
	
	public static float paddleRadius()
	{
		return 0.2f;
	}
	
	
	/**
	 * Centres the paddle at depth z; the matrix is rebuilt under the same lock update uses.
	 */
	public void init(double z)
	{	
		mHitData.x = 0;
		mHitData.y = 0;
		mHitData.z = (float) z;
		synchronized (this) {
			mMatrix.loadIdentity();			
			mMatrix.translate(mHitData.x, mHitData.y, mHitData.z);
		}
		
		
	}
	
	public void update() 
	{	
		
		synchronized (this) 
		{	
			if (mPaddleUpdater != null)
			{
				// The updater's x is mirrored; this branch neither touches mLastTime nor sends the
				// position.
				mHitData.x = - mPaddleUpdater.updatePaddle()[0];
				mHitData.y =  mPaddleUpdater.updatePaddle()[1];
				mMatrix.loadIdentity();		
				mMatrix.translate(mHitData.x, mHitData.y, mHitData.z + 0.01f);
			}
			else
			{
				mCurrentTime = System.currentTimeMillis();
				// The first timed call only stores the clock, so no move is computed from a zero
				// start time.
				if (0 == mLastTime)
					mLastTime = mCurrentTime;
				else 
				{						
					float elapsed = mCurrentTime - mLastTime;
					mLastTime = mCurrentTime;

					float impulse[] = new float[2]; 
					if (mBot != null)
					{
						mBot.update();
						impulse[0] = mHitData.x;
						impulse[1] = mHitData.y;
						mBot.getImpuls(impulse);
					}
					else
						getImpuls(impulse);

					float moveX = (float) (mMaxSpeed * elapsed * impulse[0]);
					float moveY = (float) (mMaxSpeed * elapsed * impulse[1]);
					
					mHitData.xImpuls = impulse[0];
					mHitData.yImpuls = impulse[1];
					// Keep the whole paddle inside the table.
					float end = 1f;
					// The limit is 1 minus the radius, 0.8, so an x of 0.85 is clamped to 0.8.
					end -= paddleRadius();
					mHitData.x += moveX;
					mHitData.y += moveY;
					if (mHitData.x > end) 
						mHitData.x = end;
					else if (mHitData.x < -end) 
						mHitData.x = -end;
					if (mHitData.y > end) 
						mHitData.y = end;
					else if (mHitData.y < -end) 
						mHitData.y = -end;
					
					mMatrix.loadIdentity();		
					mMatrix.translate(mHitData.x, mHitData.y, mHitData.z + 0.01f);
					Communicator.instance().sendPaddelPosition(mHitData.x, mHitData.y);
				}
			}
		}
	}
	/**
	 * Outputs zero until a neutral is captured and whenever no reading exists. After that, the
	 * tilt difference is clamped to ±1 and the axes are swapped: sensor Y drives x, negated, and
	 * sensor X drives y.
	 */
	private void getImpuls(float impuls[])
	{	
		if (!mInitialAccdataSet)
		{
			// The first valid sensor reading becomes the neutral position.
			if (mSensordataValid)
			{
				mInitialAccX = mAccelX;
				mInitialAccY = mAccelY;
				mInitialAccdataSet = true;
			}
			impuls[0] = 0;
			impuls[1] = 0;
		}
		else
		{
			if (!mSensordataValid)
			{
				impuls[0] = 0;
				impuls[1] = 0;
			}
			else 
			{
				float X = mInitialAccX - mAccelX, Y = mInitialAccY - mAccelY;
				if (X > 1.0)
					X = 1;
				if (X < -1.0)
					X = -1;
				if (Y > 1.0)
					Y = 1;
				if (Y < -1.0)
					Y = -1;
				impuls[0] = -agility(Y);
				impuls[1] =  agility(X);
			}
				
		}
	}
	public Matrix4f getMatrix()
	{
		return mMatrix;
	}
	public HitData hitData() 
	{
		return mHitData;
	}
	
	
	// Signed power curve |in|^(2 - agility): higher agility reacts more strongly to small tilts.
	private float agility(float in)
	{
		float sign = 1;
		if (in < 0)
			sign = -1;
		// Computed as exp(log|in| × (2 − agility)). With agility 0.8 and input 0.5 the result is
		// about 0.435; an input of 0 gives log of minus infinity and so returns 0 when the
		// exponent is positive.
		return (float) (sign * Math.exp( Math.log(Math.abs(in)) * (2-mAgility) ));
	}
	public int randomSeed() 
	{
		return mRandomSeed;
	}

	public void setRandomSeed(int randomSeed) 
	{
		this.mRandomSeed = randomSeed;
	}

	public void setBot(Bot bot) 
	{
		this.mBot = bot;	
	}

	/**
	 * Recentres the paddle and forces a new neutral tilt; the matrix changes only at the next
	 * update.
	 */
	public void resetAccel() 
	{
		mHitData.x = 0;
		mHitData.y = 0;
		mHitData.xImpuls = 0;
		mHitData.yImpuls = 0;
		mInitialAccdataSet = false;
		
	}

	public void setPaddleUpdater(PaddleUpdater paddleUpdater)
	{
		mPaddleUpdater = paddleUpdater;
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{			
		// Only the first two axes are stored.
		mAccelX = event.values[0]; 
		mAccelY = event.values[1];		
		mSensordataValid = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}
}
