/*
 * Moves a ball inside a box whose walls sit at x and y of plus or minus one and whose ends sit at
 * z of plus or minus three, and turns its position into a model matrix and two shadow matrices
 * each frame. Every frame, update() computes the position from the last bump point plus elapsed
 * time times speed. When the ball spins, a Lut curve replaces that straight path. The ball is then
 * reflected off side walls, end walls and paddles, and hit events are sent through Communicator. A
 * remote BallUpdater can overwrite the whole motion state. The expected order is addPaddleModel
 * and setRandomseed, then init or reset, then go() to launch, then update() once per frame.
 */
package de.miteno.virtuballlib.game.model;

import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.game.model.curve.CoreanCubicLut;
import de.miteno.virtuballlib.game.model.curve.Topspin3Lut;
import de.miteno.virtuballlib.game.model.curve.Topspin4Lut;
import de.miteno.virtuballlib.game.model.curve.lut.Lut;
import de.miteno.virtuballlib.game.model.curve.lut.Rotation3D;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class BallModel {
	
	/**
	 * Position from the previous frame. Paddle crossing and schraegTest compare against it, and
	 * getPosition returns it.
	 */
	private float[] mLastXYZ;
	/**
	 * Start time of the slow spin, set only by init() and go(), so that spin angle keeps growing
	 * across bumps.
	 */
	private long mTt;

	private enum LastBump { none, right, left, top, bottom };
	
	private final float mSlowThreshold = 0.0429f;
	
	private final float mConfiguredGameSpeed = GamesModel.instance().ballSpeed();
	private final float mConfiguredXspeed = GamesModel.instance().ballSpeed() / 2.6428f; 
	private final float mConfiguredYspeed = GamesModel.instance().ballSpeed() / 2.8028f;

	private float mZSpeed  = 0;         // Nur diese Geschwindigkeit wird angepasst, wenn der Ball trifft.
	private float mXSpeed = mConfiguredXspeed;
	private float mYSpeed = mConfiguredYspeed;
	
	
	private Matrix4f mMatrix = new Matrix4f();
	private Matrix4f mGroundShadowMatrix = new Matrix4f();
	private Matrix4f mLeftShadowMatrix= new Matrix4f();
	
	private boolean mChangeService = false;
	
	private Vector<PaddleModel>mPaddleModels = new Vector<PaddleModel>();

	/**
	 * Angle applied after the matrix is rebuilt from identity. It is recomputed from elapsed time
	 * each frame rather than added up.
	 */
	private float mRotationState = 1;

	/**
	 * The default spin axis is the unit diagonal, since sqrt(0.5) squared twice sums to 1.
	 */
	private float mXrotationDirNorm = (float) Math.sqrt(0.5);
	private float mYrotationDirNorm = (float) Math.sqrt(0.5);
	

	private LastBump mLastBumpSide = LastBump.top;

	/**
	 * Offset between the shown position and the simulated one after a remote jump. update()
	 * shrinks it each frame.
	 */
	private float[] mCorrection = new float[] { 0, 0, 0 };

	/**
	 * Origin of the current straight or curved segment. It is replaced at every bump, end
	 * reflection, paddle hit and remote update.
	 */
	private float[] mLastBump = new float[3];

	private boolean mSharp;

	private Lut mLut;

	/**
	 * Time of the last bump. Position is extrapolated from this time.
	 */
	private long mT;

	private float mXrotationDir;

	private float mYrotationDir;

	private float mRotationSpeed;

	/**
	 * Largest coordinate the ball centre may reach on x or y so that its surface touches the wall.
	 * For ball type 0 this is 1 - 0.16 = 0.84.
	 */
	private float mSideBorder;

	private Rotation3D mRotation3D;

	private BallFactory mBallfactory;

	private boolean mResetted;

	private int mRandomseed;

	private boolean mClientReadyReceived;

	private boolean mGoClicked;
	
	/**
	 * A ballType outside 0 to 2 leaves mLut null, which is why every Lut call is null-checked.
	 */
	public BallModel(){
		mMatrix.loadIdentity();
		
		switch (GamesModel.instance().ballType()){
		case(0):
			mLut = new CoreanCubicLut();
			break;
		case(1):
			mLut = new Topspin3Lut();
			break;
		case(2):
			mLut = new Topspin4Lut();
			break;
		}
		
		mSideBorder = 1 - ballRadius();

		// Angle between the configured velocity and the z axis, taken as atan of the lateral speed
		// over the game speed.
		float gamma = (float) Math.atan(Math.sqrt((mXSpeed*mXSpeed + mYSpeed*mYSpeed))/mConfiguredGameSpeed);
		mRotation3D = new Rotation3D(gamma );

		mLastXYZ = new float[3];
	}

	/**
	 * Stops the ball and enters restart mode, with the animation starting from the last shown
	 * position. firstElement throws if no paddle was added.
	 */
	public void reset(){
		mZSpeed = 0;
		mResetted  = true;
		mRestartAnimOffset = new float[3];
		if (GamesModel.instance().canTrigger()) {
			PaddleModel pm;
			if (mPaddleModels.firstElement().hitData().z > 0){
				pm = mPaddleModels.firstElement();
			} else {
				pm = mPaddleModels.lastElement();
			}
			
		} else {
			PaddleModel pm;
			if (mPaddleModels.firstElement().hitData().z < 0){
				pm = mPaddleModels.firstElement();
			} else {
				pm = mPaddleModels.lastElement();
			}
		}
		
		mRestartAnimOffset[0] = mLastXYZ[0];
		mRestartAnimOffset[1] = mLastXYZ[1];
		mRestartAnimOffset[2] = mLastXYZ[2];

		mRestartAnimationPercentage = 1;	
	}

	private float mRestartAnimationPercentage; // Wenn != 0, dann ist Restart nicht zu Ende.
	private float[] mRestartAnimOffset = null; // Wenn nicht null, dann sind wir im Restart mode.

	/**
	 * True while the restart animation is still interpolating. It becomes false once the
	 * percentage hits 0 or go() clears the offset.
	 */
	public boolean gray() {
		return mRestartAnimOffset != null && mRestartAnimationPercentage != 0;
	}

	/**
	 * Launches the ball and returns true only on the call that actually launched it. A server
	 * waits for the client's ready signal, and any call is refused while the restart animation is
	 * still running.
	 */
	public boolean go() {
		if (GamesModel.instance().gameContext() == GamesModel.GameContext.server && ! mClientReadyReceived) {
			if (Communicator.instance().clientReady()){
				mClientReadyReceived = true;
			} else {
				return false;
			}
		}
		
		if (mRestartAnimOffset != null){
			for (int i=0;i<3; i++){
				if (mRestartAnimationPercentage != 0){
					return false;
				}
			}
		}
		
		// Elements 12 to 14 are the translation part of the column-major matrix, so the launch
		// starts from the drawn position.
		float[] m=mMatrix.getArray();
		for (int i = 0;i<3;i++){
			mLastBump[i] = m[i+12];
		}
		
		// Only a stopped ball is launched. Example: a ball at z = -2 gets +speed, and if it starts
		// sharp it gets -speed instead.
		if (0 == mZSpeed){
			mSharp = GamesModel.instance().startSharp();
			if (mLastBump[2] < 0) {
				mZSpeed = mConfiguredGameSpeed;
			} else {
				mZSpeed = -mConfiguredGameSpeed;
			}
			if (mSharp) {
				mZSpeed *= -1;
			}
			mXSpeed = mConfiguredXspeed;
			mYSpeed = mConfiguredYspeed;
			
			mResetted  = false;

			mGoClicked = true;
			
		}
		
		synchronized (this){
			mRestartAnimOffset = null;
		}
		
		mTt = mT = System.currentTimeMillis();
		
		// Spin comes from the paddle on the positive z side. If several paddles qualify, the last
		// one wins.
		for (int i=0; i<mPaddleModels.size();i++){
			if (mPaddleModels.elementAt(i).hitData().z > 0){
				mXrotationDir=(float) -mPaddleModels.elementAt(i).hitData().xImpuls;
				mYrotationDir=(float) -mPaddleModels.elementAt(i).hitData().yImpuls;
			}
		}
		

		return mGoClicked;
	}
	
	/**
	 * Clears the remote handshake and stops the ball. Outside bot context the restart animation
	 * percentage is reset to 1, otherwise the remaining value is kept.
	 */
	public void init(){
		mTt = mT = System.currentTimeMillis();
		mRotationSpeed = 0;
		mRestartAnimOffset = new float[3]; // FIXME: macht man sowas?
		if (GamesModel.GameContext.bot != GamesModel.instance().gameContext()){
			mRestartAnimationPercentage = 1;
		}

		mClientReadyReceived = false;
		mZSpeed = 0;
	}

	
	/**
	 * Advances the ball by one frame. The motion state is changed under the object lock, and
	 * Communicator messages are sent after the lock is released.
	 */
	public void update() {
		LastBump newBump = LastBump.none;
		long t = System.currentTimeMillis();
		long elapsed = t - mT;
		float[] m = mMatrix.getArray();

		long ttelapsed;

		synchronized (this) {
			ttelapsed = t - mTt;

			boolean go = false;

			if (mBallUpdater != null){
				go = mBallUpdater.isGo();
			} 
			
			// While in restart mode, restartAnimation places the ball. This branch only adds the
			// spin and lets a remote go end the mode.
			if (restartAnimation()) {
				mRotationState = 0.284f * ttelapsed;
				mMatrix.rotate(mRotationState, mXrotationDirNorm,
						mYrotationDirNorm, 0);
				
				if (go) {
					ballUpdateFromRemote(new float[] { m[12], m[13], m[14] }, go);
				}
				return;
			}

			// Straight-line position since the last bump. calculateCurvePoint overwrites it when
			// the ball spins.
			float[] nowXYZ = new float[3];
			nowXYZ[0] = mLastBump[0] + elapsed * mXSpeed;
			nowXYZ[1] = mLastBump[1] + elapsed * mYSpeed;
			nowXYZ[2] = mLastBump[2] + elapsed * mZSpeed;

			boolean rotating = calculateCurvePoint(nowXYZ, elapsed);

			newBump = checkSideBumps(nowXYZ, rotating);
			
			// Each wall bump keeps 80 percent of the spin, and an end reflection keeps 10 percent.
			if (newBump != LastBump.none) {
				mXrotationDir *= 0.8;
				mYrotationDir *= 0.8;
			}

			boolean endFlag = checkEndbump(nowXYZ);
			if (endFlag) {
				mXrotationDir *= 0.1;
				mYrotationDir *= 0.1;

				mSharp = false;
			}
			
			boolean paddleHitFlag = checkPaddleHit(nowXYZ);

			// Spin magnitude is refreshed only while the ball is moving, and the Lut is rescaled
			// to it.
			if (0 != mZSpeed){
				mRotationSpeed = (float) Math.sqrt(mXrotationDir * mXrotationDir + mYrotationDir * mYrotationDir); // FIXME:
																									// eigentlich
																									// falsch,
																									// weil
																									// die
																									// Ungenauigkeit
																									// sich
																									// anhäuft...
																									// Nur
																									// an
																									// Beginn
																									// und
																									// Ende
																									// rechnen?
				if (null != mLut) {
					mLut.calibrateForQuery(mRotationSpeed);
				}
				
			}
			
			if (mSharp) {
				if (0 != mRotationSpeed && 0 != mXrotationDir && 0 != mYrotationDir) {
					mXrotationDirNorm = mXrotationDir / mRotationSpeed;
					mYrotationDirNorm = mYrotationDir / mRotationSpeed;
					float betrag = (float) Math.sqrt(mXrotationDirNorm * mXrotationDirNorm + mYrotationDirNorm * mYrotationDirNorm);
					mXrotationDirNorm /= betrag;
					mYrotationDirNorm /= betrag;
				}
				
				
			}


			// Any reflection starts a new segment from the corrected point, so the time base
			// restarts as well.
			if (newBump != LastBump.none || endFlag || paddleHitFlag) {
				mT = t;
				for (int i = 0; i < 3; i++) {
					mLastBump[i] = nowXYZ[i];
				}
			}

			// Compared with the previous frame before mLastXYZ takes this one.
			boolean forward = nowXYZ[2] > mLastXYZ[2];
			// The shown position adds the decaying correction. The simulation itself continues
			// from nowXYZ.
			float[] currentPosition = new float[] { nowXYZ[0] + mCorrection[0],
					nowXYZ[1] + mCorrection[1], nowXYZ[2] + mCorrection[2] };

			// The matrix is rebuilt from identity each frame, so translation and rotation never
			// pile up.
			mMatrix.loadIdentity();
			mMatrix.translate(currentPosition[0], currentPosition[1],
					currentPosition[2]);

			// Remote state may replace the segment that was just computed. mCorrection then
			// absorbs the visible jump.
			ballUpdateFromRemote(currentPosition, go);

			for (int i = 0; i < 3; i++) {
				mLastXYZ[i] = nowXYZ[i];
			}

			// Example: a correction shrinks to 0.79^10 ≈ 0.095 of its size after ten frames.
			for (int i = 0; i < 3; i++) {
				mCorrection[i] *= 0.79;
			}

			// Above mSlowThreshold the ball spins at 5.8 degrees per ms per unit of rotation speed.
			// Below it, the axis comes from the wall pattern and the ball turns at 0.284 degrees
			// per ms.
			if (mSlowThreshold < mRotationSpeed) {
				// Uses elapsed since the last bump, so the fast spin angle restarts at every bump.
				mRotationState = 5.8f * mRotationSpeed * elapsed;
			} else {
				// Below the threshold, a wall bump picks a fixed spin axis from the bump pattern.
				sideBump(newBump, forward);
				mRotationState = 0.284f * ttelapsed;
			}

			mMatrix.rotate(mRotationState, mXrotationDirNorm,
					mYrotationDirNorm, 0);

			calcShadowMats(nowXYZ);
		}

		// Layout: bump x, y, z, then rotation speed, x and y spin direction, then x and y speed.
		// ballUpdateFromRemote reads the same indices.
		float[] vsbData = new float[] { mLastBump[0], mLastBump[1],
				mLastBump[2], mRotationSpeed, mXrotationDir,
				mYrotationDir, mXSpeed, mYSpeed };

		

		if ( mChangeService) {
			mChangeService = false;
			Communicator.instance().sendBallHit(vsbData, Communicator.BallImpuls.change);
		}
		
		if (mGoClicked) {
			mGoClicked = false;
			Communicator.instance().sendBallHit(vsbData, Communicator.BallImpuls.go);
		}

		// A side bump is reported only while the ball travels toward positive z.
		if (newBump != LastBump.none && mZSpeed > 0) {
			Communicator.instance().sendBallHit(vsbData, Communicator.BallImpuls.sidebump);
		}
		mGoClicked = false;
	}

	/**
	 * Returns true while the ball is in restart mode, and moves the ball one animation step per
	 * call. A server without the client's ready signal also reports true. The mode stays on after
	 * the percentage reaches 0, until go() or a remote go clears the offset.
	 */
	public boolean restartAnimation() {
		if (GamesModel.instance().gameContext() == GamesModel.GameContext.server && ! mClientReadyReceived){
			mMatrix.translate(0, 0, 0);
			if (!Communicator.instance().clientReady()) return true;
			mClientReadyReceived    = true;
		}
		
		synchronized (this) {
			if (mRestartAnimOffset != null) {
				PaddleModel pm;
				// The target paddle is the positive-z one when this side can trigger, otherwise
				// the negative-z one.
				if (GamesModel.instance().canTrigger()) {
					if (mPaddleModels.firstElement().hitData().z > 0){
						pm = mPaddleModels.firstElement();
					} else {
						pm = mPaddleModels.lastElement();
					}
				} else {
					if (mPaddleModels.firstElement().hitData().z < 0){
						pm = mPaddleModels.firstElement();
					} else {
						pm = mPaddleModels.lastElement();
					}
					
				}
				
				mMatrix.loadIdentity();
				// Linear blend from paddle to offset. Example: paddle z = 2.5, offset z = -1,
				// percentage 0.5 gives 2.5 + (-3.5 × 0.5) = 0.75.
				float x = pm.hitData().x + (mRestartAnimOffset[0] - pm.hitData().x)
						* mRestartAnimationPercentage;
				float y = pm.hitData().y + (mRestartAnimOffset[1] - pm.hitData().y)
						* mRestartAnimationPercentage;
				float z = pm.hitData().z + (mRestartAnimOffset[2] - pm.hitData().z)
						* mRestartAnimationPercentage;
				mMatrix.translate(x, y, z);

				calcShadowMats(new float[] { x, y, z });

				if (GamesModel.instance().gameContext() == GamesModel.GameContext.bot){
					// At 0.98 per call it takes 149 calls to fall below 0.05, and at 0.99 it takes
					// 299 calls.
					mRestartAnimationPercentage *= 0.98;
				} else {
					mRestartAnimationPercentage *= 0.99;
				}
				if (mRestartAnimationPercentage < .05){
					mRestartAnimationPercentage = 0;
				}
			}
			return mRestartAnimOffset != null;
		}
	}

	/**
	 * Applies a remote change, side bump or go, and returns true when it did. The remote
	 * coordinates are mirrored, and the motion restarts from the received point.
	 */
	public boolean ballUpdateFromRemote(float[] xyz, boolean go) {

		if (mBallUpdater != null) {
			boolean changedDir = mBallUpdater.isBallchanged();
			boolean sideBump = mBallUpdater.isSideBump();
			

			if (changedDir || sideBump || go) {
				if (go){

					mResetted = false;
					synchronized (this) {
						mRestartAnimOffset = null;
					}
				}

				// x and z are negated, so the remote side's view is mirrored onto this side.
				float [] sign = new float[]{-1,1,-1};
				for (int i = 0; i < 3; i++) {
					mLastBump[i] = mBallUpdater.updateBall()[i]*sign[i];
				}

				if (changedDir){
					// A direction change reported beyond the z = ±2 band while sharp scores player
					// one.
					if (mSharp && Math.abs(mLastBump[2]) > 2){ // nur wenn sharp ist wird gefragt
					
						GamesModel.instance().scorePlayerOne();
						mSharp = false;
					}
				}
				
				// Keeps the drawn ball where it was. update() lets this offset fade toward the new
				// path.
				for (int i = 0; i < 3; i++) {
					mCorrection[i] = xyz[i] - mLastBump[i];
				}
				mRotationSpeed = mBallUpdater.updateBall()[3];
				if (null != mLut) {
					mLut.calibrateForQuery(mRotationSpeed);
				}
				mXrotationDir = -mBallUpdater.updateBall()[4];
				mYrotationDir = mBallUpdater.updateBall()[5];
				
				mXSpeed = -mBallUpdater.updateBall()[6];
				mYSpeed = mBallUpdater.updateBall()[7];
				
				// A ball that was never reset and is still stopped gets -speed, and the flip below
				// turns that into +speed.
				if (0 == mZSpeed && ! mResetted){
					mZSpeed = -mConfiguredGameSpeed;
				}
				
				
				if (changedDir || go){ // FIXME: kann man nicht unterscheiden? 
					mZSpeed = - mZSpeed;
				}

				for (int i = 0; i < 3; i++) {
					mLastXYZ[i] = mLastBump[i];
				}

				// A direction change with |z| between 1 and 2, for example 1.5, makes the ball
				// sharp.
				if (Math.abs(Math.abs(mLastBump[2])-1.5f) < 0.5 && changedDir) {
					mSharp = true;
				}

				mT = System.currentTimeMillis();

				return true;
			}

			if (mBallUpdater.isSideBump()) {
			}
		}
		return false;
	}

	/**
	 * Places the shadows on the wall at x = -1 and on the floor at y = -1, each rotated 90 degrees
	 * to lie in that plane.
	 */
	void calcShadowMats(float[] xyz) {
		mLeftShadowMatrix.loadIdentity();
		mLeftShadowMatrix.translate(-1, xyz[1], xyz[2]);
		mLeftShadowMatrix.rotate(90, 0, 1, 0);

		
		
		mGroundShadowMatrix.loadIdentity();
		mGroundShadowMatrix.translate(xyz[0], -1, xyz[2]);
		mGroundShadowMatrix.rotate(90, 1, 0, 0);
	}

	/**
	 * Clamps the ball to the wall it crossed and reflects the speed on that axis. Because of the
	 * else-if chain, only one wall is handled per frame, and x walls are checked before y walls.
	 */
	private LastBump checkSideBumps(float[] xyz, boolean rotating) {
		LastBump newBump=LastBump.none;
		if (xyz[0] > mSideBorder) {
			xyz[0] = mSideBorder;
			mXSpeed *= -1;
			if (rotating){
				if (schraegTest(mYSpeed, 1, xyz)) {
					mYSpeed *= -1;
				}
			}
			newBump = LastBump.left;
		} else if (xyz[0] < -mSideBorder) {
			xyz[0] = -mSideBorder;
			mXSpeed *= -1;
			if (rotating){
				if (schraegTest(mYSpeed, 1, xyz)) {
					mYSpeed *= -1;
				}
			}
			newBump = LastBump.right;
		} else if (xyz[1] > mSideBorder) {
			xyz[1] = mSideBorder;
			mYSpeed *= -1;
			if (rotating){
				if (schraegTest(mXSpeed, 0, xyz)) {
					mXSpeed *= -1;
				}
			}
			newBump = LastBump.top;
		} else if (xyz[1] < -mSideBorder) {
			xyz[1] = -mSideBorder;
			mYSpeed *= -1;
			if (rotating){
				if (schraegTest(mXSpeed, 0, xyz)) {
					mXSpeed *= -1;
				}
			}
			newBump = LastBump.bottom;
		}
		return newBump;
	}

	/**
	 * True when the speed's sign disagrees with this frame's motion on that axis. Example: the
	 * speed is positive but the coordinate decreased since the last frame, as a curve can cause.
	 */
	private boolean schraegTest(float speed,int field,  float[] xyz) {
		return (speed > 0 && xyz[field] < mLastXYZ[field]) || (speed < 0 && xyz[field] > mLastXYZ[field]);
	}
	

	/**
	 * The z = 3 end always reflects, and it scores player two when sharp. The z = -3 end is
	 * handled locally only without a remote updater.
	 */
	private boolean checkEndbump(float[] xyz) {
		boolean endFlag = false;
		if (xyz[2] > 3) {
			xyz[2] = 3;
			if (mSharp){
				GamesModel.instance().scorePlayerTwo();
			}
			mZSpeed *= -1;
			if (schraegTest(mYSpeed, 1, xyz)) {
				mYSpeed *= -1;
			}
			if (schraegTest(mXSpeed, 0, xyz)) {
				mXSpeed *= -1;
			}
			mChangeService = true;
			
			endFlag = true;
		} else if (xyz[2] < -3 && mBallUpdater == null) {
			xyz[2] = -3;
			if (mSharp){
				GamesModel.instance().scorePlayerOne();
			}
			mZSpeed *= -1;
			if (schraegTest(mYSpeed, 1, xyz)) {
				mYSpeed *= -1;
			}
			if (schraegTest(mXSpeed, 0, xyz)) {
				mXSpeed *= -1;
			}
			endFlag = true;
		}
		return endFlag;
	}

	/**
	 * A hit needs the ball on the paddle's side, crossing the paddle plane this frame, and within
	 * paddleRadius on both x and y. It flips z speed, takes the paddle's impulse as spin and marks
	 * the ball sharp.
	 */
	boolean checkPaddleHit(float[] xyz) {
		boolean paddleHitFlag = false;
		if (0 != mZSpeed) {
			for (int i=0; i<mPaddleModels.size();i++){
				PaddleModel paddleModel = mPaddleModels.elementAt(i);
				float paddleZ = paddleModel.hitData().z;
				
				if (	xyz[2] * paddleZ > 0	&& Math.abs(mLastXYZ[2]) < Math.abs(paddleZ) && Math.abs(xyz[2]) >= Math.abs(paddleZ) &&
							(Math.abs(paddleModel.hitData().x - xyz[0]) < PaddleModel.paddleRadius() && Math.abs(paddleModel.hitData().y - xyz[1]) < PaddleModel.paddleRadius() ||
							Math.abs(paddleModel.hitData().x- xyz[0]) < PaddleModel.paddleRadius() && Math.abs(paddleModel.hitData().y - xyz[1]) < PaddleModel.paddleRadius() )){
					// With a remote updater, hits on the negative-z paddle arrive through
					// ballUpdateFromRemote instead.
					if (mBallUpdater != null && paddleZ < 0){
						return paddleHitFlag;
					}

					xyz[2] = paddleZ;
					mZSpeed *= -1;
					
					mXrotationDir=(float) -paddleModel.hitData().xImpuls;
					mYrotationDir=(float) -paddleModel.hitData().yImpuls;
					
					paddleHitFlag = true;
					
					mSharp = true;

					// Only a hit on the positive-z side sends a service change.
					if (xyz[2] > 0){
						mChangeService = true;
					}
				}

				
			}
		}
		return paddleHitFlag;
	}

	/**
	 * Any ball type other than 0, 1 or 2 gets radius 0.17.
	 */
	public float ballRadius() {
		switch (GamesModel.instance().ballType()){
		case(0):
				return 0.16f;
		case(1):
				return 0.1425f;
		case(2):
				return 0.125f;
		}
		return 0.17f;
	}

	public void getPosition(float[] xyz) {
		for (int i = 0; i < 3; i++) {
			xyz[i] = mLastXYZ[i];
		}
	}

	public boolean sharp() {
		return mSharp;
	}

	/**
	 * Chooses the slow spin axis from the current wall and the previous one, mirrors it when the
	 * ball moves toward negative z, and normalises it.
	 */
	private void sideBump(LastBump newBump, boolean forward) {
		if (LastBump.none != newBump){
			switch (newBump){
			case top:
				switch (mLastBumpSide){
				case bottom:
				case none:
				case left:
					mXrotationDirNorm = -3;
					mYrotationDirNorm = 1;
					break;
				case top:
					mXrotationDirNorm = -9;
					mYrotationDirNorm = 1;
					break;
				case right:
					mXrotationDirNorm = -3;
					mYrotationDirNorm = -1;
					break;
				}
				break;
				
			case bottom:
				switch (mLastBumpSide){
				case top:
				case none:
				case left:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = 3;
					break;
				case bottom:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = 9;
					break;
				case right:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = -3;
					break;
				}
				break;

			case left:
				switch (mLastBumpSide){
				case bottom:
				case none:
				case right:
					mXrotationDirNorm = 3;
					mYrotationDirNorm = 1;
					break;
				case left:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = -9;
					break;
				case top:
					mXrotationDirNorm = -1;
					mYrotationDirNorm = 3;
					break;
				}
				break;
			case right:
				switch (mLastBumpSide){
				case bottom:
				case none:
				case left:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = -3;
					break;
				case right:
					mXrotationDirNorm = 1;
					mYrotationDirNorm = -9;
					break;
				case top:
					mXrotationDirNorm = -1;
					mYrotationDirNorm = 3;
					break;
				}
				break;				
			}
			
			if (!forward){
				mXrotationDirNorm *= -1;
				mYrotationDirNorm *= -1;
			}

			// Example: top after top gives (-9, 1), whose length is about 9.055, which normalises
			// to about (-0.994, 0.110).
			float betrag = (float) Math.sqrt(mXrotationDirNorm * mXrotationDirNorm + mYrotationDirNorm * mYrotationDirNorm);
			mXrotationDirNorm /= betrag;
			mYrotationDirNorm /= betrag;
			
			mLastBumpSide = newBump;
		}
	}

	/**
	 * Replaces the straight path with a point on the Lut curve, and returns true only when the
	 * ball spins.
	 */
	private boolean calculateCurvePoint(float[] xyz, float fElapsed) {
		if (0 != mRotationSpeed) {
			// The sample point is the z distance travelled since the last bump.
			float samplePointMs = fElapsed * mZSpeed;
			
			float[] parr = new float[2];
			
			if (null != mLut) {
				mLut.get(samplePointMs, parr);
			}
			
			// The Lut returns z in slot 0 and lateral deflection in slot 1. With a null Lut both
			// stay 0.
			float y = parr[1];
			float z = parr[0];
	
			// The deflection is split along the unit spin direction, which is the spin components
			// divided by their magnitude.
			float x = y / mRotationSpeed * mXrotationDir;
			y = y / mRotationSpeed * mYrotationDir;
	
			float gamma = (float) Math.atan(Math.sqrt((mXSpeed*mXSpeed + mYSpeed*mYSpeed))/mZSpeed);
	
			// The curve is rotated from the z axis onto the current velocity before it is added to
			// the bump origin.
			mRotation3D.set(mXSpeed, mYSpeed, mZSpeed);
	
			Matrix4f rotationX = new Matrix4f();
			rotationX.loadRotate(gamma, mYSpeed, - mXSpeed, 0);
			
			float[] vPre = new float[] { x, y, z, 0 };
			float[] vPost = new float[] { 0, 0, 0, 0 };
			
			mRotation3D.calc(vPre,vPost);
			
			for (int i = 0; i < 3; i++) {
				xyz[i] = vPost[i] + mLastBump[i];
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void setLut(Lut lut) {
		mLut = lut;
	}


	public int randomseed() {
		return mRandomseed;
	}


	/**
	 * Also creates the BallFactory, so the buffer getters below need this method to have been
	 * called first.
	 */
	public void setRandomseed(int randomseed) {
		mRandomseed = randomseed;
		mBallfactory = new BallFactory();
		mBallfactory.setBallModel(this);
	}
	
	public void sendReady(){
		if (GamesModel.instance().gameContext() == GamesModel.GameContext.client){
			Communicator.instance().sendClientReady();
		}
	}

	public FloatBuffer vertexBuffer() {
		return mBallfactory.vertexBuffer();
	}
	
	public FloatBuffer colorBuffer(){
		return mBallfactory.colorBuffer();
	}
	
	public ShortBuffer indexBuffer(){
		return mBallfactory.indexBuffer();
	}

	public ShortBuffer lineIndexBuffer(){
		return mBallfactory.lineIndexBuffer();
	}
	public int indexcount(){
		return mBallfactory.indexcount();
	}
	
	public int lineIndexCount(){
		return mBallfactory.lineIndexCount();
	}
	
	public float scale() {
		return mBallfactory.scale();
	}

	/**
	 * Returns the live matrix that update() rewrites under the same lock.
	 */
	public synchronized Matrix4f matrix() {
		return mMatrix;
	}

	public synchronized Matrix4f groundShadowMatrix() {
		return mGroundShadowMatrix ;
	}

	public synchronized Matrix4f leftShadowMatrix() {
		return mLeftShadowMatrix ;
	}

	private BallUpdater mBallUpdater;

	public void setBallUpdater(BallUpdater ballUpdater){
		mBallUpdater = ballUpdater;
	}

	/**
	 * Paddle order matters: the restart and reset logic picks between the first and last paddle by
	 * the sign of z.
	 */
	public void addPaddleModel(PaddleModel paddleModel) {
		mPaddleModels.add(paddleModel);
		
	}

}
