package de.miteno.virtuballlib.game.model;

/**
 * Supplies the ball movement to the model.
 * 
 */
public interface BallUpdater {

  /**
   * Returns the updated ball values.
   * 
   * @return position [x,y,z] of a ball
   */
  public float[] updateBall();

  /**
   * Checks if the ball was sent from one player to the other.
   * 
   * @return true if the ball was sent from one player to the other
   */
  public boolean isBallchanged();

  /**
   * Checks if the other player is ready to receive the ball.
   * 
   * @return true if the other player is ready
   */
  public boolean isGo();

  /**
   * Checks if the other player has made a sidebump.
   * 
   * @return true if the other player has made a sidebump.
   */
  public boolean isSideBump();

}
