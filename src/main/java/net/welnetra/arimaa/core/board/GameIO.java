/*
 * Turns game-record text into an EventBoard. Text can come from deserializeString, which reads a
 * whole file, and stripComments, which cuts '#' comments. readGame then scans whitespace-separated
 * tokens, alternating turn markers such as "1g" or "2s" with move words. During turn 1 move words
 * are piece placements, buffered until the turn marker closes that side's setup; later they are
 * steps applied at once. A cloned Board checks legality, while each accepted event is added to the
 * event tree under the location returned by the previous addEvent.
 */
package net.welnetra.arimaa.core.board;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

//Utilities to read games in game record format
public class GameIO
{
  public static String deserializeString(File file) throws IOException
  {
    // Reads 4096-char chunks until read returns -1; FileReader decodes with the platform default
    // charset.
    char[] chars = new char[4096];
    StringBuffer buf = new StringBuffer();
    FileReader freader = new FileReader(file);
    // The finally block closes the reader even when a read throws.
    try {
      int charsread = 0;
      while((charsread = freader.read(chars)) > 0)
        buf.append(chars, 0, charsread);
    }
    finally {
      freader.close();
    }
    return buf.toString();
  }

  public static String stripComments(String content) {
    StringBuilder res = new StringBuilder();
    {
      // Splits on LF or CRLF and rejoins with plain newlines; split drops trailing empty lines, so
      // "Ra1 # x\r\n" becomes "Ra1 \n".
      String[] lines = content.split("\\r?\\n");
      for(String line: lines) {
        int ind = line.indexOf('#');
        if(ind != -1)
          line = line.substring(0,ind);
        res.append(line);
        res.append("\n");
      }
    }
    return res.toString();
  }

  //Takes a game record string and returns an event board representing that game,
  //or throws an exception describing what was wrong with the format.
  public static EventBoard readGame(ArrayList<AnimBoard.Square> sqrs, ArrayList<AnimBoard.Piece> pcs, String filestring, GamePreferences prefs) throws StringException {
    Scanner scanner = new Scanner(filestring);
    EventBoard eventBoard = new EventBoard(sqrs,pcs,new Board(),prefs);

    try {
      if(!scanner.hasNextLine())
        throw new StringException("Invalid format or empty file");
      int turn = 0;
      boolean isG = false;
      ArrayList<Integer> placementLocs = new ArrayList<Integer>();
      ArrayList<Board.Player> placementPlas = new ArrayList<Board.Player>();
      ArrayList<Board.Piece> placementPieces = new ArrayList<Board.Piece>();

      // Legality is checked and steps are applied on this copy; the event board changes only
      // through addEvent.
      Board curBoard = eventBoard.getCurrentBoard().clone();
      EventTree.TreeLoc treeLoc = eventBoard.currentLoc();

      boolean lastWasTurnToken = false;
      // When input runs out after a move word, one more pass runs with wrd null, which the turn
      // branch treats as an unnumbered end of turn; ending on a turn marker stops the loop.
      while(scanner.hasNext() || !lastWasTurnToken) {
        //Read in a single "word" and validate that it looks like a piece code
        //on the first turn and a step on all subsequent turns.
        String wrd = null;
        if(scanner.hasNext()) {
          wrd = scanner.next().trim();

          //Just in case there's extra whitespace
          if(wrd.length() == 0)
            continue;
        }

        //Deal with turn numbers
        boolean isturnstring = true;
        if(wrd != null) {
          // A turn marker is digits followed by one of g, s, w or b, for example "12s"; "pass"
          // fails at its first letter.
          for(int i = 0; i < wrd.length()-1; i++)
            if(!Character.isDigit(wrd.charAt(i)))
              isturnstring = false;
        }
        if(wrd != null && (!isturnstring || (!wrd.endsWith("g") && !wrd.endsWith("s") && !wrd.endsWith("w") && !wrd.endsWith("b")))) {
          lastWasTurnToken = false;
          // Any move word before the first turn marker is rejected.
          if(turn == 0)
            throw new StringException("File does not start with \"1g\"");
          // Three characters is a placement, four a step; "pass" and "qpss" also have four letters
          // and are skipped without an event.
          if(wrd.length() != 3 && wrd.length() != 4)
            throw new StringException("Could not parse: " + wrd);
          else if(wrd.equals("pass") || wrd.equals("qpss"))
            ;
          else {
            Board.Player pla = Board.Player.NPLA;
            Board.Piece pieceType = Board.Piece.EMP;
            // Upper case is gold, lower case silver.
            switch(wrd.charAt(0)) {
              case 'E': pla = Board.Player.GOLD; pieceType = Board.Piece.ELE; break;
              case 'M': pla = Board.Player.GOLD; pieceType = Board.Piece.CAM; break;
              case 'H': pla = Board.Player.GOLD; pieceType = Board.Piece.HOR; break;
              case 'D': pla = Board.Player.GOLD; pieceType = Board.Piece.DOG; break;
              case 'C': pla = Board.Player.GOLD; pieceType = Board.Piece.CAT; break;
              case 'R': pla = Board.Player.GOLD; pieceType = Board.Piece.RAB; break;
              case 'e': pla = Board.Player.SILV; pieceType = Board.Piece.ELE; break;
              case 'm': pla = Board.Player.SILV; pieceType = Board.Piece.CAM; break;
              case 'h': pla = Board.Player.SILV; pieceType = Board.Piece.HOR; break;
              case 'd': pla = Board.Player.SILV; pieceType = Board.Piece.DOG; break;
              case 'c': pla = Board.Player.SILV; pieceType = Board.Piece.CAT; break;
              case 'r': pla = Board.Player.SILV; pieceType = Board.Piece.RAB; break;
              default: throw new StringException("Could not parse: " + wrd);
            }
            // Column letter and rank digit, so "Dc2" gives x=2, y=1; a negative location from
            // getLoc means an off-board square.
            int x = wrd.charAt(1) - 'a';
            int y = wrd.charAt(2) - '1';
            int loc = curBoard.getLoc(x,y);
            if(loc < 0)
              throw new StringException("Could not parse: " + wrd);
            // Setup words are only collected here and are checked together when the turn marker
            // arrives.
            if(turn == 1) {
              if(wrd.length() != 3)
                throw new StringException("Could not parse placement: " + wrd);
              placementLocs.add(loc);
              placementPlas.add(pla);
              placementPieces.add(pieceType);
            }
            else {
              if(wrd.length() != 4)
                throw new StringException("Could not parse step: " + wrd);
              int xoff = 0;
              int yoff = 0;
              // For example "Ra2n" moves a2 to a3. A trailing 'x' adds no step and no event.
              switch(wrd.charAt(3)) {
                case 'w': xoff = -1; break;
                case 'e': xoff = 1; break;
                case 'n': yoff = 1; break;
                case 's': yoff = -1; break;
                case 'x': break;
                default: throw new StringException("Could not parse step: " + wrd);
              }
              if(xoff == 0 && yoff == 0)
                ; //Just an x, nothing to do
              else {
                int dest = curBoard.getLoc(x+xoff,y+yoff);
                if(dest == -1)
                  throw new StringException("Could not parse step: " + wrd);
                int step = curBoard.getStep(loc,dest);
                // The piece named in the word must be the one on the source square, and the step
                // must be legal on the working board.
                if(curBoard.getOwner(loc) != pla || curBoard.getPiece(loc) != pieceType || !curBoard.isStepLegal(step))
                  throw new StringException("Illegal step on turn " + turn + (isG?"g":"s") + " " + curBoard.isSetup() + " " + curBoard.toString());
                else {
                  curBoard.step(step);
                  // Each event hangs under the previous one, so the tree holds one straight line
                  // of play.
                  treeLoc = eventBoard.addEvent(EventTree.Event.step(loc,dest,pla,pieceType),EventTree.Node.MOVE,treeLoc);
                }
              }
            }
          }
        }
        else {
          lastWasTurnToken = true;

          int readTurn = 0;
          if(wrd != null) {
            try { readTurn = Integer.parseInt(wrd.substring(0,wrd.length()-1)); }
            catch(Exception e) { throw new StringException("Could not parse turn: " + wrd); }
            // Gold markers must start the next turn number and silver markers must repeat the
            // current one: from turn 0, "1g" is accepted, and then "1s".
            if((((wrd.endsWith("g") || wrd.endsWith("w")) && readTurn != turn+1) || ((wrd.endsWith("s") || wrd.endsWith("b")) && readTurn != turn)))
              throw new StringException("Invalid turn: " + wrd);
          }

          //First turn
          if(turn == 0) {
            // "1g" opens setup, with gold placing first.
            turn++;
            isG = true;
          }
          else if(turn == 1) {
            Board.Placements placements = new Board.Placements(placementLocs,placementPlas,placementPieces);
            if(!curBoard.isPlacementsLegal(placements))
              throw new StringException("Illegal placements on turn " + turn + (isG?"g":"s"));
            else {
              curBoard.makePlacements(placements);
              // The player is read after makePlacements, so it reflects the board once the
              // placements are on it.
              Board.Player pla = curBoard.getPlayer();
              treeLoc = eventBoard.addEvent(EventTree.Event.setup(pla,placementLocs,placementPlas,placementPieces),EventTree.Node.SETUP,treeLoc);
              // The lists are replaced rather than cleared, because these same lists were passed
              // to the setup event.
              placementLocs = new ArrayList<Integer>();
              placementPlas = new ArrayList<Board.Player>();
              placementPieces = new ArrayList<Board.Piece>();

              // Gold's setup stays in turn 1 for silver; silver's setup also ends setup and starts
              // turn 2 with gold.
              if(isG) {
                isG = false;
                curBoard.pass();
                treeLoc = eventBoard.addEvent(EventTree.Event.pass(Board.Player.GOLD),EventTree.Node.SETUP,treeLoc);
              }
              else {
                //Pass and also end setup
                curBoard.pass();
                curBoard.endSetup();
                treeLoc = eventBoard.addEvent(EventTree.Event.pass(Board.Player.SILV),EventTree.Node.SETUP,treeLoc);
                turn = turn+1;
                isG = true;
              }
            }
          }
          //End of a regular turn: the pass must be legal, except for gold's first move after setup.
          else if(curBoard.isPassLegal() || (turn == 2 && isG)) {
            // The event is added before the pass so that getPlayer names the side that just moved.
            treeLoc = eventBoard.addEvent(EventTree.Event.pass(curBoard.getPlayer()),EventTree.Node.MOVE,treeLoc);
            curBoard.pass();
            if(isG) {
              isG = false;
            }
            else {
              turn = turn+1;
              isG = true;
            }
          }
          else
            throw new StringException("Illegal pass on turn " + turn + (isG?"g":"s"));
        }
      }

      return eventBoard;
    }
    finally {
      // The scanner is closed whether parsing returns or throws.
      scanner.close();
    }
  }

}
