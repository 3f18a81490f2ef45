/*
 * Runs one match of the ball game. onCreate reads the game role from GamesModel and either
 * receives the shared random seed through Communicator (client) or makes and sends it (server or
 * bot). onPostCreate seeds the player paddle, the opponent paddle and the ball from it. The
 * opponent is driven by Communicator while Bluetooth is connected and by a local Bot otherwise.
 * The same models go to a left and a right view. onResume feeds the accelerometer to the player
 * paddle and starts a 40 ms update timer, and onPause stops both. After the match, the results
 * page follows three seconds later unless Back was pressed.
 */
package de.miteno.virtuclient;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.Statistics.HttpStatistic;
import de.miteno.virtuballlib.game.Bot;
import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GameFinishedListener;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;
import de.miteno.virtuballlib.game.view.VirtuBallView;

import java.util.Timer;
import java.util.TimerTask;

public class VirtuBallActivity extends Activity implements GameFinishedListener

{
	private SensorManager 	mSensorManager;
	private Sensor 			mAccelerometer;

	/**
	 * Replaced in each onResume and cancelled in onPause, since a cancelled Timer cannot be used
	 * again.
	 */
	private Timer mTimer = null;

	private BallModel		mBallModel;
	private PaddleModel 	mPlayerPaddleModel;
	private PaddleModel 	mAntiPaddleModel;
	/**
	 * Both sides must hold the same seed so their ball and paddle models start alike.
	 */
	private int				mRandomseed;
	private	boolean			mClient;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtu_ball);
		
		// Get an instance of the SensorManager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		// find the accelerometer
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// to get rid of the status bar, use the following flags:
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		View decorView = findViewById(android.R.id.content).getRootView();
		decorView.setSystemUiVisibility(uiOptions);
		
		// Reset before the seed is read or sent, so this match's exchange starts fresh.
		Communicator.instance().reset();

		switch (GamesModel.instance().gameContext())
		{
			case client:
				mRandomseed = Communicator.instance().randomSeed();
				GamesModel.instance().receiveConfiguration(Communicator.instance().gamesConfig());

				mClient = true;
				break;
			
			case bot:
			case server:
				// The cast keeps only the low 32 bits of the millisecond clock; the value only
				// needs to be shared, not unique.
				mRandomseed = (int)System.currentTimeMillis();
				Communicator.instance().sendRandomSeed(mRandomseed);
				GamesModel.instance().sendStartConfig();
				
				mClient = false;
				break;
		}
		// Kept null until onPostCreate builds them; PaddleUpdator skips null models.
		mAntiPaddleModel = null;
		mPlayerPaddleModel = null;
		mBallModel = null;
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		VirtuBallView links = (VirtuBallView) findViewById(R.id.VirtuBallViewLeft);
		VirtuBallView rechts = (VirtuBallView) findViewById(R.id.VirtuBallViewRight);

		mPlayerPaddleModel = new PaddleModel();
		mAntiPaddleModel   = new PaddleModel();
		
		// The seeds are swapped by role, so both devices seed the same physical paddle alike: with
		// seed 100, the client's own paddle gets 101 and its opponent 102, while the server's own
		// paddle gets 102 and its opponent 101.
		if (mClient)
		{
			mPlayerPaddleModel.setRandomSeed(mRandomseed+1);
			mAntiPaddleModel.setRandomSeed(mRandomseed+2);
		}
		else
		{
			mPlayerPaddleModel.setRandomSeed(mRandomseed+2);
			mAntiPaddleModel.setRandomSeed(mRandomseed+1);
		}
		mBallModel = new BallModel();
		// The ball uses the base seed on both sides.
		mBallModel.setRandomseed(mRandomseed);
		mBallModel.init();
		GamesModel.instance().setBallModel(mBallModel);

		BtService bts = BtService.getInstance();
		mBallModel.addPaddleModel(mPlayerPaddleModel);
		mBallModel.addPaddleModel(mAntiPaddleModel);
		
		// In STATE_CONNECTED the opponent paddle and the ball are driven through the Communicator;
		// in any other state a local Bot moves the opponent paddle.
		if (BtService.STATE_CONNECTED == bts.getState())
		{
			// In this branch the opponent paddle and the ball take their updates from the
			// Communicator.
			mAntiPaddleModel.setPaddleUpdater(Communicator.instance());
			mBallModel.setBallUpdater(Communicator.instance());
		}
		else
		{
			Bot bot = new Bot ();
			bot.setZ(-1.5f);
			bot.setBallModel(mBallModel);
			bot.setCaps(2,2);
			mAntiPaddleModel.setBot(bot);
			Bot player = new Bot ();
			player.setZ(1.5f);
			player.setCaps(3,6);
			player.setBallModel(mBallModel);
		}
		// The player sits at z 1.5 and the opponent at -1.5, the same z given to the opponent Bot.
		mPlayerPaddleModel.init(1.5);
		mAntiPaddleModel.init(-1.5);

		@SuppressWarnings("unused")
		Timer mTimer = new Timer();
		
		// Both views share the same model objects and differ only by setLeft.
		links.setAntiPaddleModel(mAntiPaddleModel);
		links.setPlayerPaddleModel(mPlayerPaddleModel);
		links.setBallModel(mBallModel);
		
		rechts.setAntiPaddleModel(mAntiPaddleModel);
		rechts.setPlayerPaddleModel(mPlayerPaddleModel);
		rechts.setBallModel(mBallModel);

		links.setLeft(true);
		rechts.setLeft(false);
		GamesModel.instance().reset();
		// Registration makes GamesModel call onMatchFinished on this activity.
		GamesModel.instance().addFinishedListener(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// register the player paddle for accelerometer updates
		mSensorManager.registerListener(mPlayerPaddleModel, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mTimer = new Timer();
		PaddleUpdator pup = new PaddleUpdator();
		
		// Runs on the timer thread every 40 ms, about 25 ticks a second, with no initial delay.
		mTimer.scheduleAtFixedRate(pup, 0, 40);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// unregister listener
		mSensorManager.unregisterListener(mPlayerPaddleModel);
		if (null != mTimer)
		{
			mTimer.cancel();
		}
	}
	/**
	 * Volatile because onKeyDown writes it on the UI thread and the results task reads it on a
	 * timer thread.
	 */
	volatile boolean	mStartResultPage;
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back is still passed to super, so its default handling runs as well.
			mStartResultPage = false;
		}
		return super.onKeyDown (keyCode, event);
	}

	@Override
	public void onGameFinished ()
	{
	}
	
	@Override
	public void onMatchFinished ()
	{
		final Intent intent = new Intent(this, ShowResultsActivity.class);
		final Timer t = new Timer ();
		mStartResultPage = true;
		// This runs on the timer thread after 3000 ms and always finishes the activity; the
		// results page opens only if Back was not pressed meanwhile. The timer ends with it.
		t.schedule (new TimerTask ()
			{
				@Override
				public void run()
				{
					if (mStartResultPage)
					{
						startActivity(intent);
					}
					finish();
					t.cancel();
				}
			}, 3000);
		// The statistic is started right away, without waiting for the delayed task.
		HttpStatistic h = new HttpStatistic ("C7");
		h.start();
	}
	
	class PaddleUpdator extends TimerTask 
	{
		@Override
		public void run() {
			// The opponent paddle is updated first, then the player paddle, then the ball, so the
			// ball update in a tick comes after both paddles have moved.
			if (null != mAntiPaddleModel)
			{
				mAntiPaddleModel.update();
			}
			if (null != mPlayerPaddleModel)
			{
				mPlayerPaddleModel.update();
			}
			if (null != mBallModel) 
			{
				mBallModel.update();
			}
		}
	}

}
