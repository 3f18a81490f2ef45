/*
 * Callback receiving configuration values delivered as a raw byte array.
 */
package de.miteno.virtuballlib.game;

public interface ConfigurationListener {

  public void receiveConfiguration(byte[] values);
  
}
