/*
 * Drives an external engine process over the AEI text protocol. startProcessIfNeeded launches the
 * command in the "bot" directory, does the aei/aeiok handshake and sets hash and mode options.
 * requestEval and waitForMove then bring the engine's position up to date, sending either only the
 * new moves or a whole new game, and issue eval or go. waitForMove blocks reading lines until a
 * bestmove arrives or stop() sets the stopped flag, and charges the elapsed time against a reserve
 * clock that getReserve reads live. outputLock guards the writer and the shared flags, and once
 * killed is set, every call that talks to the engine returns early or reports an error.
 */
package net.welnetra.arimaa.core.players;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.board.Log;
import net.welnetra.arimaa.core.board.OrError;

//Player backed by an external engine process that speaks the AEI protocol.
public class AEIBot implements ExternalPlayer {
  private static final long serialVersionUID = 1L;
  
  /**
   * Transient, so after deserialization these are null and startProcessIfNeeded starts a fresh
   * process, unless killed was saved as true.
   */
  private transient BufferedReader input;
  private transient BufferedWriter output;
  private transient Process process;

  /**
   * Start of the current search; getReserve subtracts the live elapsed time only while timeRunning
   * is set.
   */
  private long startNanos;
  private boolean timeRunning;
  
  private String name;
  private String command;
  private double timePerMove;
  
  /**
   * Reserve values are in seconds, matching the nanosecond-to-second conversion used when time is
   * charged.
   */
  private double currentReserve;
  private double maxReserve;
  private double maxPerMove;
  private int hashMemMegs;
  private int maxDepth;
  
  private Log log;

  private transient boolean initialized;
  /**
   * Set by stop() so the read loop in waitForMove gives up and returns a null move.
   */
  private transient boolean stopped;
  
  private boolean killed;
  
  /**
   * The move list last sent to the engine, null until the first sync; it lets a later call send
   * only the moves added since.
   */
  private ArrayList<String> prevMoves;
  
  private final Object outputLock;

  public AEIBot(String name, String command,
      Log log, double timePerMove, double initialReserve, double maxReserve, double maxPerMove,
      int hashMemMegs) {
    this.name = name;

    this.command = command;

    this.timePerMove = timePerMove;
    this.currentReserve = initialReserve;
    this.maxReserve = maxReserve;
    this.maxPerMove = maxPerMove;
    this.hashMemMegs = hashMemMegs;
    this.maxDepth = 64;

    this.log = log;

    this.initialized = false;
    this.stopped = false;
    this.killed = false;

    this.prevMoves = null;

    this.outputLock = new Object();

    // The engine starts immediately; a launch or handshake failure sets killed instead of throwing
    // from the constructor.
    startProcessIfNeeded();
  }


  public void startProcessIfNeeded() {
    synchronized(outputLock) {
      if(process == null && !killed) {
        try {
          // The working directory is a relative "bot" folder, and this exec overload splits
          // command on whitespace.
          process = Runtime.getRuntime().exec(command,null,new File("bot"));

          input = new BufferedReader(new InputStreamReader(process.getInputStream()));
          output = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

          write("aei");
          // write never flushes, so "aei" must be flushed before blocking on the reply or both
          // sides would wait forever.
          output.flush();
          waitForResponse("aeiok");
          
          // These options are not flushed here and reach the engine with the next flush.
          write("setoption name hash value " + hashMemMegs);
          write("setoption name explicitpasses value true");
          write("setoption name evalmode value true");

          // kill sends quit only when this is set, that is, after the handshake succeeded.
          initialized = true;
        }
        catch (Exception e) {
          killed = true;
          // kill returns early once killed is set, so a started engine is ended here.
          if(process != null)
            process.destroy();
          System.out.println(e);
          e.printStackTrace();
        }
      }
    }
  }
  
  public double getReserve() {
    double currentTime;
    // Example: reserve 35 and a search started 4.5 s ago gives 30.5.
    if(timeRunning) {
      long stopNanos = System.nanoTime();
      double secondsUsed = (stopNanos - startNanos) / 1e9;
      currentTime = currentReserve - secondsUsed;
    }
    else
      currentTime = currentReserve;
    
    return currentTime;
  }
  
  public void setReserve(double reserve) {
    this.currentReserve = reserve;
  }
  
  public void setLog(Log log) {
    this.log = log;
  }
  
  public void setDepth(int depth) {
    this.maxDepth = depth;
  }

  private void write(String s) throws IOException {
    //Does not flush; callers flush before reading a response
    output.write(s + "\n");
  }
  
  private String waitForResponse(String expectedResponse) throws IOException {
    while(true) {
      String line = input.readLine();
      // On end of stream the method prints a note and returns null rather than throwing.
      if(line == null) {
        System.out.println(
          "Expected response " + (expectedResponse == null ? "" : expectedResponse + " ") + "but got eof"
        );
        return line;
      }
      line = line.trim();
      // Engine "log " lines go to the log with the prefix removed and are never returned; a null
      // expectedResponse accepts the first non-empty line.
      if(line.startsWith("log "))
        log.log(line.substring(4));
      else if(((expectedResponse == null) && (line.length() > 0)) || (expectedResponse != null && line.equals(expectedResponse)))
        return line;
    }
  }

  private boolean prevMovesIsPrefix(ArrayList<String> moves) {
    if(prevMoves == null)
      return false;
    // True only if every sent move matches the start of moves; equal lists count. Example: sent
    // [a,b], now [a,b,c] gives true and only c is sent; a shorter list, as after an undo, gives
    // false and forces a new game.
    if(prevMoves.size() <= moves.size()) {
      for(int i = 0; i<prevMoves.size(); i++) {
        if(!prevMoves.get(i).equals(moves.get(i)))
          return false;
      }
      return true;
    }
    return false;
  }
  
  private void sendOptions() throws IOException {
    write("setoption name tcmove value " + timePerMove);
    write("setoption name tcmax value " + maxReserve);
    write("setoption name tcturntime value " + maxPerMove);
    // The same reserve is given for both sides.
    write("setoption name greserve value " + currentReserve);
    write("setoption name sreserve value " + currentReserve);
    write("setoption name moveused value 0.0");
    write("setoption name depth value " + maxDepth);
  }

  private void sendMovesToBot(ArrayList<String> moves) throws IOException {
    //If the previously sent moves are a prefix, only send the new moves instead of starting a new game
    if(prevMovesIsPrefix(moves)) {
      // Halts any running search, such as one started by requestEval, before more moves arrive.
      write("stop");
      for(int i = prevMoves.size(); i<moves.size(); i++)
        write("makemove " + moves.get(i));

      // isready/readyok makes sure the engine has taken in every move before the caller goes on.
      write("isready");
      output.flush();
      waitForResponse("readyok");
    }
    else {
      write("newgame");
      sendOptions();
      for(int i = 0; i<moves.size(); i++)
        write("makemove " + moves.get(i));

      write("isready");
      output.flush();
      waitForResponse("readyok");
    }
    
    if(prevMoves == null)
      prevMoves = new ArrayList<String>();
    prevMoves.clear();
    prevMoves.addAll(moves);
  }
  
  public synchronized void requestEval(ArrayList<String> moves) {
    try {
      synchronized(outputLock) {
        startProcessIfNeeded();
        
        if(killed)
          return;
        sendMovesToBot(moves);
        // The reply to eval is not read here.
        write("eval");
        output.flush();
      }
    } catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }
  
  @Override
  public synchronized OrError<String> waitForMove(ArrayList<String> moves) {
    try {
      synchronized(outputLock) {
        startProcessIfNeeded();
        
        if(killed)
          return OrError.error("engine not running");
        
        sendMovesToBot(moves);
        // Options are sent again because the prefix path sends none, so the engine always sees the
        // current reserve.
        sendOptions();
        write("go");
        output.flush();
        stopped = false;
  
        startNanos = System.nanoTime();
        timeRunning = true;
      
        // The per-move increment is credited before the clock starts, so getReserve counts down
        // from reserve plus timePerMove.
        currentReserve += timePerMove;
      }

      String foundMove = null;
      while(true) {
        // The read happens outside outputLock, so stop() can take the lock and write while this
        // thread waits.
        String line = waitForResponse(null);
        synchronized(outputLock) {
          // After stop() the loop exits with foundMove still null.
          if(stopped)
            break;
  
          String[] pieces = line.split(" ");
          if(pieces.length > 0 && pieces[0].equals("bestmove")) {
            foundMove = "";
            // Tokens after "bestmove" are each followed by a space, so "bestmove Ra2n Ra3n" gives
            // "Ra2n Ra3n " with a trailing space.
            for(int i = 1; i<pieces.length; i++) {
              foundMove += pieces[i] + " ";
            }
            break;
          }
        }
      }

      synchronized(outputLock) {
        timeRunning = false;
        long stopNanos = System.nanoTime();
        double secondsUsed = (stopNanos - startNanos) / 1e9;
  
        // Example: 30 reserve plus 5 per move is 35 at go; using 12.3 s leaves 22.7, and with
        // maxReserve 20 it is capped at 20.
        currentReserve -= secondsUsed;
        if(currentReserve > maxReserve)
          currentReserve = maxReserve;
        
        // Turn label: 0 prior moves gives "1g", 1 gives "1s", 2 gives "2g", 3 gives "2s".
        String movesFullStr = ((moves.size()+2)/2) + ((moves.size()%2==0)?"g":"s");
        log.log(name + " " + movesFullStr + " used " + (Math.round(secondsUsed*10.0)/10.0) + " reserve " + Math.round(currentReserve*10.0)/10.0);
      }

      return OrError.ok(foundMove);
    } catch (Exception e) {
      // The search is over, so the reserve stops counting down.
      timeRunning = false;
      return OrError.error(e.toString());
    }
  }
  
  @Override
  public void stop() {
    // Not synchronized on this, so it can run while waitForMove holds the monitor but is blocked
    // reading a line.
    try {
      synchronized(outputLock) {
        startProcessIfNeeded();
        
        if(killed)
          return;
        
        write("stop");
        write("isready");
        output.flush();
        stopped = true;
      }
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }
  
  public synchronized void kill() {
    synchronized(outputLock) {
      if(killed)
        return;
      
      killed = true;
      if(initialized) {
        try {
          // The process is only awaited when quit was sent, that is, once the handshake had
          // completed.
          write("quit");
          output.flush();
          process.waitFor();
        }
        catch (Exception e) {
          System.out.println(e);
          e.printStackTrace();
        }
      }
      initialized = false;
    }
    // Closing happens outside outputLock; the output closes first, then input is read to its end.
    try {
      if(output != null)
        output.close();
      if(input != null) {
        //Drain the remaining output of the process before closing
        while(input.readLine() != null)
        {}
        input.close();
      }
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }

  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getShortFilenameStr() {
    // Every character other than a letter, digit, dot or hyphen becomes an underscore, so "My
    // Bot!" becomes "My_Bot_".
    return name.replaceAll("[^a-zA-Z0-9.-]", "_");
  }
  
  @Override
  public boolean isExternal() {
    return true;
  }
  
  @Override
  public boolean isOnline() {
    return false;
  }
}
