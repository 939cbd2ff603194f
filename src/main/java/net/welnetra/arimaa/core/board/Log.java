package net.welnetra.arimaa.core.board;

import java.util.ArrayList;

//Simple system for logging debug messages to the console, and also to a variable.
//The variable contains the published messages since the last time the buffer has been cleared, rather than having
//the buffer roll over and overwrite itself as in a true console.
public class Log
{
  private static boolean debugEnabled = false;

  public interface Listener {
    public void logUpdated(Log src);
  }

  public static void debug(String s) {
    if(debugEnabled)
      System.out.println(s);
  }

  public static void enableDebug() {
    debugEnabled = true;
  }

  private StringBuffer buf;
  private ArrayList<Listener> listeners;

  public Log() {
    buf = new StringBuffer();
    listeners = new ArrayList<Listener>();
  }

  /**
   * Listeners are called while the lock is held, so a listener that blocks on another thread using
   * this log can deadlock.
   */
  public synchronized void log(String s) {
    buf.append(s+"\n");

    for(int i = 0; i < listeners.size(); i++)
      listeners.get(i).logUpdated(this);
  }

  public synchronized void clear() {
    buf.setLength(0);
  }

  public synchronized void addListener(Listener l) {
    listeners.add(l);
  }

  /**
   * Not synchronized, unlike the other instance methods.
   */
  public String getLog() {
    return buf.toString();
  }
}
