package de.miteno.virtuballlib.game.model;

/**
 * Receives notifications when a game or a match has finished.
 */
public interface GameFinishedListener {

  /**
   * Called when a game has finished.
   */
  public void onGameFinished();

  /**
   * Called when a whole match, not a single game, has finished.
   */
  public void onMatchFinished();

}
