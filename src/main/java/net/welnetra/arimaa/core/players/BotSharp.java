/*
 * Plays moves through a native engine loaded from the "arimaa-sharp" library, whose state is
 * shared by every instance through static fields. init runs _initBot once under a double-checked
 * lock. waitForMove formats the game record and calls _getMoveString under the same lock, so only
 * one search runs at a time. stop bumps interruptCounter and interrupts the native search, and a
 * search whose counter changed meanwhile yields a null move.
 */
package net.welnetra.arimaa.core.players;

import java.util.ArrayList;

import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.board.OrError;

public class BotSharp implements ExternalPlayer {
  private static final long serialVersionUID = 1L;
  
  // Load native library
  static {
    System.loadLibrary("arimaa-sharp");
  }
  
  private static final Object lock = new Object();
  private static boolean initialized = false;
  private static volatile int interruptCounter = 0;
  
  private static void init() {
    if (!initialized) {
      synchronized (lock) {
        if (!initialized) {
          _initBot();
          initialized = true;
        }
      }
    }
  }
  
  private static String waitForMove(ArrayList<String> movesStr, int difficulty) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < movesStr.size(); i++) {
      // Each move gets its own numbered line: index 0 gives "1g", 1 gives "1s", 2 gives "2g".
      buf.append(i / 2 + 1);
      buf.append(i % 2 == 0 ? "g" : "s");
      buf.append(" ");
      buf.append(movesStr.get(i));
      buf.append("\n");
    }
    
    init();
    // Interrupts any search still running before this one waits on lock.
    _interrupt();
    // Snapshot taken before the search so a stop() during it can be detected afterwards.
    int counterValue = interruptCounter;
    String move;
    synchronized (lock) {
      move = _getMoveString(buf.toString(), difficulty);
    }
    // stop() ran while this search was going, so its result is dropped.
    if (counterValue != interruptCounter)
      move = null;
    return move;
  }
  
  private static native void _initBot();
  private static native void _interrupt();
  private static native String _getMoveString(String movesText, int difficulty);
  
  private static void interrupt() {
    init();
    interruptCounter++;
    _interrupt();
  }
  
  public static final int MAX_DIFFICULTY = 10;
  public static final int MIN_DIFFICULTY = 0;
  
  /**
   * The level is stored as given; ArimaaIO.parsePlayer is where the 0..MAX_DIFFICULTY range is
   * checked.
   */
  public BotSharp(int difficulty) {
    this.name = "Computer (L" + difficulty + ")";
    this.difficulty = difficulty;
    init();
  }
  
  private String name;
  private int difficulty;
  
  @Override public String getName() {
    return name;
  }
  
  public int getDifficulty() {
    return difficulty;
  }
  
  @Override public String getShortFilenameStr() {
    return "L" + difficulty;
  }
  
  @Override public boolean isExternal() {
    return true;
  }
  
  @Override
  public boolean isOnline() {
    return false;
  }
  
  @Override
  public OrError<String> waitForMove(ArrayList<String> gameRecord) {
    String move = waitForMove(gameRecord, difficulty);
    // The move may be null after a stop, still wrapped as ok.
    return OrError.ok(move);
  }
  
  @Override
  public void stop() {
    interrupt();
  }
  
  @Override public String toString() {
    return "AI " + difficulty;
  }
}
