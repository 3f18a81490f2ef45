/*
 * Drives a computer-controlled paddle on its own z plane. update samples the ball from the ball
 * model, decides whether the ball is coming toward that plane and picks a target x/y. getImpuls
 * turns the bot's current x/y into a clamped step toward that target. Both calls share the target,
 * the approaching flag and the high-impulse flag, so getImpuls reflects whichever update ran last.
 * The attack and defence levels set how often the target is recalculated, how far ahead it is
 * predicted and how far it is pushed outward.
 */
package de.miteno.virtuballlib.game;

import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GamesModel;

/**
 * Describes a pseudo player whose moves are calculated by the program.
 */
public class Bot {

  private BallModel mBallModel = null;

  /**
   * The starting levels come from the shared games model, and setCaps replaces them.
   */
  private int mAttack = GamesModel.instance().attack();

  private int mDefence = GamesModel.instance().defense();

  /**
   * Target x/y that getImpuls steers toward; update rewrites it only when a recalculation runs.
   */
  private float mExpectedX = 0;
  private float mExpectedY = 0;
  /**
   * Ball path length gathered since the last recalculation; it is reset to zero once it reaches
   * mCalculationDistance.
   */
  private float mIntegratedDistance = 0;

  /**
   * Largest per-axis step getImpuls returns unless mHighImpulsOpen is set.
   */
  private float mMaxImpulse = 0.6f;

  /**
   * Ball position at the previous recalculation, not the previous update call, so prediction
   * slopes span all skipped calls.
   */
  private float mLastBallX = 0;
  private float mLastBallY = 0;
  private float mLastBallZ = 0;

  private float mMyLastKnownX = 0;
  private float mMyLastKnownY = 0;
  
  /**
   * Largest absolute x the bot has reported through getImpuls; although only x is tracked, it
   * bounds both axes in the attack adjustments.
   */
  private float myHighestPos = 0;
  /**
   * Largest absolute ball x seen by update.
   */
  private float mHighestBallPos = 0;

  /**
   * Ball travel needed between recalculations; the smaller values chosen by higher defence levels
   * make the bot react more often.
   */
  private double mCalculationDistance = 0;

  private boolean mApproaching = false;

  /**
   * Ball position from the previous update call, used for the per-call travel distance.
   */
  private float[] mLastTimerXYZ = new float[3];

  private float myZ = 0;
  
  /**
   * Smoothed z step of the ball between recalculations; zero means no sample has been taken yet.
   */
  private float mAverageDistance=0;

  /**
   * Set by update when the ball is about to reach the bot, lifting the step clamp until the next
   * update clears it.
   */
  private boolean mHighImpulsOpen =false;
  
  /**
   * Level-7 learning memory holding the previous predicted target and the change from it; the
   * value -20 puts them outside the range the learning step accepts.
   */
  private float mLastFoundTargetX=0;
  private float mLastFoundTargetY=0;

  private float mLastTargetOffsetX=0;
  private float mLastTargetOffsetY=0;

  
  public Bot() {

    // Defence 0 and 1 fall through to the 0.98 threshold of levels 2 and 3; any other value leaves
    // the threshold at 0.
    switch (mDefence) {
      case 0:
        // no move
      case 1:
        // only returns the ball back
      case 2:
      case 3:
        mCalculationDistance = 0.98;
        break;
      case 4:
        mCalculationDistance = 0.77;
        break;
      case 5:
        mCalculationDistance = 0.33;
        break;
      case 6:
        mCalculationDistance = 0.11;
        break;
      default:
        break;
    }
    

  }

  /**
   * Sets the bot's plane in z and recomputes the recalculation threshold from the current defence,
   * so setCaps must run first for a new defence to take effect here.
   */
  public void setZ(float z) {
    myZ = z;
    
    
    switch (mDefence) {
      case 0:
        // no move
      case 1:
        // only returns the ball back
      case 2:
      case 3:
        mCalculationDistance = 0.98;
        break;
      case 4:
        mCalculationDistance = 0.77;
        break;
      case 5:
        mCalculationDistance = 0.33;
        break;
      case 6:
        mCalculationDistance = 0.11;
        break;
      case 7:
        mCalculationDistance = 0.05;
        break;
      default:
        break;
    }

  }

  /**
   * Only stores the levels; the threshold changes at the next setZ call.
   */
  public void setCaps(int attack, int defense) {
    mAttack = attack;
    mDefence = defense;
  }

  public static byte maxAttack() {
    return 7;
  }

  public static byte maxDefense() {
    return 7;
  }

  /**
   * Reads the bot's current x/y from xy and overwrites it with the step toward the target.
   * Example: position 0.1 and target 0.9 give 0.8, which is clamped to 0.6 unless the high-impulse
   * flag is set. With defence 0 and no approaching ball the step is zero.
   */
  public void getImpuls(float[] xy) {
    if (!mApproaching && 0 == mDefence) {
      xy[0] = 0;
      xy[1] = 0;
    } else {
      mMyLastKnownX = xy[0];
      mMyLastKnownY = xy[1];
      if (myHighestPos<Math.abs(mMyLastKnownX))
      {
        myHighestPos =Math.abs(mMyLastKnownX);
      }
      

      xy[0] = mExpectedX - mMyLastKnownX;
      xy[1] = mExpectedY - mMyLastKnownY;
      if (!mHighImpulsOpen)
      {
        if (xy[0] > mMaxImpulse) {
          xy[0] = mMaxImpulse;
        } else if (xy[0] < -mMaxImpulse) {
          xy[0] = -mMaxImpulse;
        }
        
        if (xy[1] > mMaxImpulse) {
          xy[1] = mMaxImpulse;
        } else if (xy[1] < -mMaxImpulse) {
          xy[1] = -mMaxImpulse;
        }
      }

    }
  }

  public void setBallModel(BallModel model) {
    mBallModel = model;
  }

  /**
   * Updates the expected target position from the current ball position.
   */
  public void update() {
    // Cleared on every call, even one that returns early, so a high impulse lasts at most one
    // update interval.
    mHighImpulsOpen=false;
    
    if (null != mBallModel) {

      // Calculate distance for the change in timestemp
      float[] xyz = new float[3];
      mBallModel.getPosition(xyz);
      
      if (Math.abs(xyz[0])>mHighestBallPos)
      {
        mHighestBallPos = Math.abs(xyz[0]);
      }

      // Example: with defence 6 the threshold is 0.11, so a ball moving 0.05 per call triggers a
      // recalculation on every third call (0.05, 0.10, 0.15).
      mIntegratedDistance = (float) (mIntegratedDistance + Math.sqrt((mLastTimerXYZ[0] - xyz[0])
          * (mLastTimerXYZ[0] - xyz[0]) + (mLastTimerXYZ[1] - xyz[1]) * (mLastTimerXYZ[1] - xyz[1])
          + (mLastTimerXYZ[2] - xyz[2]) * (mLastTimerXYZ[2] - xyz[2])));
      mLastTimerXYZ = xyz;

      if (mIntegratedDistance < mCalculationDistance) {
        return;
      } else {
        mIntegratedDistance = 0;
      }

      // Is the ball approaching us?
      mApproaching = (Math.abs(xyz[2]) < Math.abs(myZ) && Math.abs(mLastBallZ) < Math.abs(myZ))
          && Math.abs(myZ - xyz[2]) < Math.abs(myZ - mLastBallZ);

      // A ball that is not sharp is handled with the attack level instead of the defence level.
      int effectiveDefence = mDefence;
      if (!mBallModel.sharp()) {
        effectiveDefence = mAttack;
      }

      // Check if the ball is approaching us
      if (mApproaching) {

        switch (effectiveDefence) {
          // Level 0 falls through to level 1 and tracks the ball's current x/y directly.
          case 0:
            // no move
          case 1:
            // only returns the ball back
            // straight move towards the ball
            mExpectedX = xyz[0];
            mExpectedY = xyz[1];
            break;

          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:// Calculate impact point
            // Equal z means the ball has no z motion, and the slope below would divide by zero.
            if (xyz[2] == mLastBallZ) {
              // straight move towards the ball in the case of a roll
              mExpectedX = xyz[0];
              mExpectedY = xyz[1];
              break;
            }
            
            // Alternates every 500 ms, while level 3 uses the millisecond parity instead. Below
            // level 4 only one axis is predicted and the other follows the ball.
            boolean change = 0 != System.currentTimeMillis() / 500 % 2;
            
            // If predicted direction changes border
            // last decition stays a random decition
            if (3==effectiveDefence)
            {
              change = 0 != System.currentTimeMillis() % 2;
            }
            
            if (4<=effectiveDefence || change)
            {
              // Linear extrapolation to the bot's plane. Example: x moves from 0.1 to 0.2 while z
              // moves from 0.4 to 0.5, giving slope 1, so with myZ at 1 the target x is 0.7.
              double m = (xyz[0] - mLastBallX) / (xyz[2] - mLastBallZ);
              mExpectedX = (float) (xyz[0] + (myZ - xyz[2]) * m);
            }
            else
            {
              mExpectedX = xyz[0];
            }

            
            if (4<=effectiveDefence || !change)
            {
              double m = (xyz[1] - mLastBallY) / (xyz[2] - mLastBallZ);
              mExpectedY = (float) (xyz[1] + (myZ - xyz[2]) * m);
            }
            else
            {
              mExpectedY = xyz[1];
            }
            
            // Reflect the predicted point at the borders
            if (6>=effectiveDefence || change)
            {
              if (mExpectedX > 1 - mBallModel.ballRadius()) {
                mExpectedX = 2 - 2 * mBallModel.ballRadius() - mExpectedX;
              } else if (mExpectedX < -1 + mBallModel.ballRadius()) {
                mExpectedX = -2 + 2 * mBallModel.ballRadius() - mExpectedX;
              }
            }
                        
            if (6>=effectiveDefence || !change)
            {

              if (mExpectedY > 1 - mBallModel.ballRadius()) {
                mExpectedY = 2 - 2 * mBallModel.ballRadius() - mExpectedY;
              } else if (mExpectedY < -1 + mBallModel.ballRadius()) {
                mExpectedY = -2 + 2 * mBallModel.ballRadius() - mExpectedY;
              }
            }

            // Define learning over hitted directions
            if (7 == effectiveDefence) {
              
              //Make sure a blocked axe stays blocked + some tolerance
              if (Math.abs(mLastFoundTargetX)<1)
              {
                float offset = mLastFoundTargetX-mExpectedX;
                mLastFoundTargetX = mExpectedX;
                
                if (Math.abs(mLastTargetOffsetX)<2 && Math.abs(mLastTargetOffsetX)>=Math.abs(offset))
                {
                  mExpectedX = (float) (mExpectedX-offset*1.4);
                }
                else
                {
                  mExpectedX = mExpectedX-0.6f*offset;
                }
                mLastTargetOffsetX = offset;
                
              }
              
              //Make sure a blocked axe stays blocked + some tolerance
              if (Math.abs(mLastFoundTargetY)<1)
              {
                float offset = mLastFoundTargetY-mExpectedY;
                mLastFoundTargetY = mExpectedY;
                
                if (Math.abs(mLastTargetOffsetY)<2 && Math.abs(mLastTargetOffsetY)>=Math.abs(offset))
                {
                  mExpectedY = (float) (mExpectedY-offset*1.4);
                }
                else
                {
                  mExpectedY = mExpectedY-0.6f*offset;
                }
                mLastTargetOffsetY = offset;
                
              }
            }
            
            break;

          default:
            break;
        }
        
      } else {

        // depending on the defense mode, move to the
        // middle or the optimum
        switch (effectiveDefence) {
          // Levels 0 and 1 keep the previous target, while every other level, including unknown
          // ones, recentres to 0,0.
          case 0:
            // no move
          case 1:
            // only returns the ball back
            // keep current x/y position
            break;

          case 2: // go to the middle
          case 3:
          case 4:
          case 5:
          case 6:
          case 7: // go to optimum
          default:
            mExpectedX = 0;
            mExpectedY = 0;
        }
        
        //Unblock reference
        mLastFoundTargetX = -20;
        mLastFoundTargetY = -20;
        mLastTargetOffsetX = -20;
        mLastTargetOffsetY = -20;

      }

      //CalculateAverage distance
      if (0==mAverageDistance)
      {
        mAverageDistance = Math.abs(mLastBallZ-xyz[2]);
      }
      else
      {
        mAverageDistance = (float) ((mAverageDistance+Math.abs(mLastBallZ-xyz[2]))/2.0);
      }
      
      
      //If not in close-by attack and ball has attack 
      if (0 < mAttack && !mBallModel.sharp()) {
        
        //If ball is close-by in range of last distances
        if (Math.abs(xyz[2]-myZ)<mAverageDistance)
        {
          //Create real attack
          if (mAttack>4)
          {
            if (Math.abs(mExpectedX)>=myHighestPos)
            {
              // Example: attack 6 scales a target at or beyond the bot's reach by 1.6.
              mExpectedX *= 1+mAttack/10.0f;
            }
          }

          if (mAttack>4)
          {
            if (Math.abs(mExpectedY)>=myHighestPos)
            {
              mExpectedY *= 1+mAttack/10.0f;
            }            
          }
          
        }
        else
        {
          // When the ball is farther away, the target is nudged outward by a fifteenth of the ball
          // radius, and zero counts as negative.
          if (mExpectedX>0)
          {
            mExpectedX  = mExpectedX +mBallModel.ballRadius()/15.0f;
          }
          else
          {
            mExpectedX  = mExpectedX -mBallModel.ballRadius()/15.0f;
          }
          if (mExpectedY>0)
          {
            mExpectedY  = mExpectedY +mBallModel.ballRadius()/15.0f;
          }
          else
          {
            mExpectedY  = mExpectedY -mBallModel.ballRadius()/15.0f;
          }
          
          
          //Defend over infinity
          if (mAttack>=4)
          {
            // The enclosing branch already requires a non-sharp ball, so the amplifier is 1.2
            // whenever attack exceeds 5.
            float amplifier =1.0f;
            if (mAttack>5)
            {
              if (!mBallModel.sharp()|| mDefence<=3)
              {
                amplifier=1.2f;              
              }
            }  
            
            // Targets beyond the ball's widest x minus its radius are pulled in to the bot's own
            // widest reach minus the amplified radius.
            if (Math.abs(mExpectedX)>mHighestBallPos-mBallModel.ballRadius())
            {
              if (mExpectedX>0)
              {
                mExpectedX =myHighestPos-mBallModel.ballRadius()*amplifier;
              }
              else
              {
                mExpectedX = -myHighestPos+mBallModel.ballRadius()*amplifier;
              }
            }
            if (Math.abs(mExpectedY)>mHighestBallPos-mBallModel.ballRadius())
            {
              if (mExpectedY>0)
              {
                mExpectedY =myHighestPos-mBallModel.ballRadius()*amplifier;
              }
              else
              {
                mExpectedY = -myHighestPos+mBallModel.ballRadius()*amplifier;
              }
            }
          }
        }
      }
      

      //Trigger high uplift of ball is in close by range
      if (0!=mAttack && Math.abs(xyz[2]-myZ)<mAverageDistance && mApproaching && (!mBallModel.sharp()|| mDefence<=3))
      {
        mHighImpulsOpen=true;        
      }
      
      // Stored only here, so the next slope measures travel since this recalculation.
      mLastBallX = xyz[0];
      mLastBallY = xyz[1];
      mLastBallZ= xyz[2];
    }
  }

}
