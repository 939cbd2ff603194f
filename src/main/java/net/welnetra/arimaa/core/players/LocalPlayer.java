/*
 * Represents a human at this device. It reports itself as neither external nor online, its
 * waitForMove returns null, and its stop does nothing, so it supplies only a name and a
 * filename-safe form of that name.
 */
package net.welnetra.arimaa.core.players;

import java.util.ArrayList;

import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.board.OrError;

public class LocalPlayer implements ExternalPlayer {
  private static final long serialVersionUID = 1L;
  
  private final String name;
  
  public LocalPlayer(String name) {
    this.name = name;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getShortFilenameStr() {
    return name.replaceAll("[^a-zA-Z0-9.-]", "_");
  }
  
  @Override
  public boolean isExternal() {
    return false;
  }
  
  @Override
  public boolean isOnline() {
    return false;
  }
  
  @Override
  public OrError<String> waitForMove(ArrayList<String> gameRecord) {
    return null;
  }
  
  @Override
  public void stop() {}
}
