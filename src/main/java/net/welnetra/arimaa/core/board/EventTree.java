/*
 * Keeps a branching history of board positions as a tree of nodes, where each node is a run of
 * event groups of one kind (root, move, setup or edit) together with the board after each group.
 * EventTree holds a cursor (current node plus event index) and an active head, which is the node
 * reached by following each node's defaultNext child. New events enter through
 * prepareForAddingEventOfType, which forks a truncated copy of a node when the cursor is mid-node
 * and starts a new node when the current one cannot take more. setLoc moves the cursor, re-points
 * the defaultNext chain toward it and drops an abandoned unfinished head. Node links are
 * transient, so serialization writes the nodes as one list and rebuilds the links from integer
 * ids.
 */
package net.welnetra.arimaa.core.board;

import static net.welnetra.arimaa.core.board.Board.getPieceChar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;

import net.welnetra.arimaa.core.board.AnimBoard.Anim;
import net.welnetra.arimaa.core.board.Board.Piece;
import net.welnetra.arimaa.core.board.Board.Player;

public class EventTree implements Serializable
{
  private static final long serialVersionUID = 1L;

  //Shared monitor for code that serializes EventTree objects.
  public static Object serializationLock = new Object();

  /**
   * Returns a new sorted list without duplicates and leaves the input unchanged. The scan runs
   * from the end, so removing index i never shifts an element that is still unvisited. For
   * example, [3,1,3] sorts to [1,3,3], and the last 3 is removed, giving [1,3]. equals compares
   * the Integer values, where == would compare references.
   */
  public static ArrayList<Integer> dedup(ArrayList<Integer> a)  {
    ArrayList<Integer> ret = new ArrayList<Integer>(a);
    Collections.sort(ret);
    for(int i = ret.size()-1; i>0; i--) {
      if(ret.get(i).equals(ret.get(i-1))) ret.remove(i);
    }
    return ret;
  }

  /**
   * Invariant: boards.get(i) is the board before event group i, so boards holds events.size()+1
   * entries. endBoard is a separate clone of the last board. prev and next are transient and are
   * rebuilt from the serialization ids.
   */
  public static class Node implements Serializable {
    public static final int ROOT = 0;
    public static final int MOVE = 1;
    public static final int SETUP = 2;
    public static final int EDIT = 3;


    //serialization ids used to restore the links between nodes after deserialization
    private int serializationId;
    /**
     * Holds -1 for a node with no parent.
     */
    private int prevSerializationId;
    private ArrayList<Integer> nextSerializationId;

    private static final long serialVersionUID = 2L;

    public int type;
    public transient Node prev;
    /**
     * Index into next of the preferred child, or -1 when the node has none. It drives
     * nextDetailed, nextTopLevel and the active head.
     */
    public int defaultNext;
    public transient ArrayList<Node> next;
    public Board startBoard;
    public Board endBoard;
    public ArrayList<ArrayList<Event>> events; //events[i] is the event group from boards[i] to boards[i+1]
    public ArrayList<Board> boards;


    /**
     * start is cloned three times, so startBoard, endBoard and boards[0] are independent copies.
     * Changing one does not change the others.
     */
    public Node(int t, Board start) {
      type = t;
      prev = null;
      defaultNext = -1;
      next = new ArrayList<Node>();
      startBoard = start.clone();
      endBoard = start.clone();
      events = new ArrayList<ArrayList<Event>>();
      boards = new ArrayList<Board>();
      boards.add(start.clone());
    }
    /**
     * Builds an unlinked copy that keeps the first upTo groups and upTo+1 boards. For example,
     * upTo 2 keeps groups 0 and 1 and boards 0 to 2, and endBoard becomes a clone of boards[2].
     * The group lists are added by reference and the boards are cloned. The caller must link the
     * copy into the tree.
     */
    public Node(Node forkingFrom, int upTo) {
      type = forkingFrom.type;
      prev = null;
      defaultNext = -1;
      next = new ArrayList<Node>();
      startBoard = forkingFrom.startBoard.clone();
      endBoard = forkingFrom.boards.get(upTo).clone();
      events = new ArrayList<ArrayList<Event>>();
      boards = new ArrayList<Board>();
      for(int i = 0; i<upTo; i++)
        events.add(forkingFrom.events.get(i));
      for(int i = 0; i<upTo+1; i++)
        boards.add(forkingFrom.boards.get(i).clone());
    }

    /**
     * Records e as a new group. In edit nodes, a board still in setup is finished right away,
     * unless e is a SET_BOARD. Every capture found on the resulting board is then appended to the
     * same group as a CAP event, so a group is one event followed by its captures.
     */
    public void addEvent(Event e) {
      Board b = e.apply(endBoard);
      //If the move is still setup, apply immediate end setup, because letting
      //individual board placements stay unfinished looks bad.
      if(type == EDIT && b.isSetup() && e.type != Event.SET_BOARD)
        b.endSetup();

      ArrayList<Event> eventGroup = new ArrayList<Event>();
      eventGroup.add(e);
      //Resolve any captures caused by the event.
      ArrayList<Integer> capLocs = b.getCapLocs();
      for(int j = 0; j<capLocs.size(); j++) {
        int capLoc = capLocs.get(j);
        Event capEvent = Event.cap(capLoc,b.getOwner(capLoc),b.getPiece(capLoc));
        b = capEvent.apply(b);
        eventGroup.add(capEvent);
      }
      events.add(eventGroup);
      boards.add(b);
      // A clone is kept so that the board stored in boards is a different object from endBoard.
      endBoard = b.clone();
    }
    /**
     * Records several events as one group, resolving captures after each event. In EDIT nodes,
     * captured pieces are logged as REMOVE events instead of CAP. Only one board is appended for
     * the whole group, which keeps boards one entry longer than events.
     */
    public void addEventGroup(ArrayList<Event> evs) {
      ArrayList<Event> eventGroup = new ArrayList<Event>();
      // b can start as endBoard itself because Event.apply works on a clone. With an empty evs, an
      // empty group is recorded and endBoard is replaced by a clone.
      Board b = endBoard;
      for(int i = 0; i<evs.size(); i++) {
        Event e = evs.get(i);

        b = e.apply(b);

        eventGroup.add(e);

        ArrayList<Integer> capLocs = b.getCapLocs();
        for(int j = 0; j<capLocs.size(); j++) {
          int capLoc = capLocs.get(j);
          Event capEvent =
            (type == EDIT) ?
              Event.remove(capLoc,b.getOwner(capLoc),b.getPiece(capLoc)) :
              Event.cap(capLoc,b.getOwner(capLoc),b.getPiece(capLoc));
          b = capEvent.apply(b);
          eventGroup.add(capEvent);
        }
      }
      events.add(eventGroup);
      boards.add(b);
      endBoard = b.clone();
    }



    /**
     * The walk starts at p.prev, so a node is never its own ancestor. It climbs prev links until
     * it meets this node or passes the root.
     */
    public boolean isAncestorOf(Node p) {
      p = p.prev;
      while(p != null && p != this)
        p = p.prev;
      return p != null;
    }
    public boolean isDescendantOf(Node p) {
      return p.isAncestorOf(this);
    }

    /**
     * A MOVE or SETUP node is complete once the player to move differs from the one at its start.
     * ROOT and EDIT nodes always count as complete.
     */
    public boolean isComplete() {
      if(type == ROOT) return true;
      if(type == MOVE) return endBoard.getPlayer() != startBoard.getPlayer();
      if(type == SETUP) return endBoard.getPlayer() != startBoard.getPlayer();
      if(type == EDIT) return true;
      assert(false);
      return true;
    }
    /**
     * Matches isComplete, except that an EDIT node can always take more events.
     */
    public boolean isUnappendable() {
      if(type == ROOT) return true;
      if(type == MOVE) return endBoard.getPlayer() != startBoard.getPlayer();
      if(type == SETUP) return endBoard.getPlayer() != startBoard.getPlayer();
      if(type == EDIT) return false;
      assert(false);
      return true;
    }
    public boolean hasNext() {
      return next.size() > 0;
    }

    /**
     * Adds this node as the parent's last child and makes it the parent's default child. It does
     * not remove the node from any earlier parent.
     */
    public void linkFrom(Node p) {
      prev = p;
      p.next.add(this);
      p.defaultNext = p.next.size()-1;
    }

    /**
     * Finds this node among its parent's children by identity. It returns -1 if absent and
     * requires prev to be non-null.
     */
    public int parentNextIdxForThisNode() {
      for(int i = 0; i<prev.next.size(); i++)
        if(prev.next.get(i) == this)
          return i;
      return -1;
    }

    /**
     * Shifts defaultNext so it still points at the same sibling. For example, with next [A,B,C]
     * and default 2, detaching B (index 1) leaves default 1, which is C. If the detached node was
     * the default, the default moves to the previous sibling, or to -1 from index 0. The detached
     * node keeps its own children.
     */
    public void detachFromParent() {
      int idx = parentNextIdxForThisNode();
      prev.next.remove(idx);
      if(prev.defaultNext >= idx)
        prev.defaultNext--;
      prev = null;
    }

    /**
     * Drops every child and keeps only the first evNum groups with their evNum+1 boards. endBoard
     * is then reset from the last remaining board.
     */
    public void pruneToEvent(int evNum) {
      assert(evNum >= 0 && evNum <= events.size());

      // detachFromParent removes the child from this.next, so index 0 is always the next child and
      // the loop ends.
      while(this.next.size() > 0)
        this.next.get(0).detachFromParent();
      while(this.events.size() > evNum) {
        this.events.remove(this.events.size()-1);
        this.boards.remove(this.boards.size()-1);
      }
      this.endBoard = this.boards.get(this.boards.size()-1).clone();
    }
    //Replace the events in a setup with a single setup event that places
    //all of the player's pieces on the current end board.
    //Assumes this.next.size() == 0
    public void collapseSetup() {
      // Scans endBoard for every square owned by the player to move and replaces all groups with
      // one SETUP event placing those pieces. After that, boards holds only clones of the start
      // and end boards.
      assert(this.type == SETUP);
      assert(this.startBoard.getPlayer() == this.endBoard.getPlayer());
      assert(this.endBoard.isSetup());
      assert(this.defaultNext == -1);
      assert(this.next.size() == 0);

      //Reset the setup's board
      Board.Player pla = this.endBoard.getPlayer();
      ArrayList<Integer> placementLocs = new ArrayList<Integer>();
      ArrayList<Player> placementPlas = new ArrayList<Player>();
      ArrayList<Piece> placementPieces = new ArrayList<Piece>();
      for(int i = 0; i < this.endBoard.getSize(); i++) {
        if(this.endBoard.getOwner(i) == pla) {
          placementLocs.add(i);
          placementPlas.add(pla);
          placementPieces.add(this.endBoard.getPiece(i));
        }
      }
      ArrayList<Event> group = new ArrayList<Event>();
      group.add(Event.setup(pla,placementLocs,placementPlas,placementPieces));

      this.events.clear();
      this.events.add(group);
      this.boards.clear();
      this.boards.add(this.startBoard.clone());
      this.boards.add(this.endBoard.clone());

    }

  }

  /**
   * Stores the given lists by reference. As filled by getEventsForward, the board paired with each
   * event is the board at the start of that event's group, and the final extra board is the board
   * at the destination.
   */
  public static class EventsAndBoards {
    //Should be the same size as isEdit. Lists individual events, without grouping.
    public final ArrayList<Event> events;
    //Includes starting and ending boards. Should be one larger than events.
    public final ArrayList<Board> boards;
    //Whether each event is within an edit region, should be the same size as events.
    public final ArrayList<Boolean> isEdit;
    public EventsAndBoards(ArrayList<Event> e, ArrayList<Board> b, ArrayList<Boolean> i) {
      events = e; boards = b; isEdit = i;
    }
  }

  //Specific location in the tree. If the event index is at the end
  //of the number of events, (eg events[].length == eventIdx), then
  //it can in general represent this either as before a new event,
  //or at the end of the node. Note that it can be null sometimes as well.
  public static class TreeLoc {
    /**
     * Immutable pair of a node and a board index in that node. Index 0 is the node's start, and
     * events.size() is its end.
     */
    public final Node node;
    public final int eventIdx;
    public TreeLoc(Node n, int eIdx) {
      node = n;
      eventIdx = eIdx;
    }
  }

  /**
   * Immutable record of one board change. type selects which fields apply, and unused fields hold
   * -1, null or Piece.EMP.
   */
  public static class Event implements Serializable {
    private static final long serialVersionUID = 2L;

    public static final int STEP = 0;
    public static final int CAP = 1;
    public static final int PASS = 2;
    public static final int SETUP = 3;
    public static final int SET_BOARD = 4;
    public static final int CHANGE_PLAYER = 5;
    public static final int SWAP = 6;
    public static final int PLACE = 7;
    public static final int REMOVE = 8;

    final int type;
    //Used for STEP, CAP, SWAP, PLACE, and REMOVE
    final int src;
    //Used for STEP and SWAP
    final int dest;
    //Used for for STEP, CAP, PASS, SETUP, CHANGE_PLAYER, PLACE, and REMOVE
    final Player pla;
    //Used for for STEP, CAP, PLACE, and REMOVE
    final Piece piece;
    //Used for SETUP
    final ArrayList<Integer> placementLocs;
    final ArrayList<Player> placementPlas;
    final ArrayList<Piece> placementPieces;
    //Used for SET_BOARD
    final Board setBoard;

    private Event(int t, int s, int d, Player plaArg, Piece pieceArg) {
      type = t;
      src = s;
      dest = d;
      pla = plaArg;
      piece = pieceArg;
      placementLocs = null;
      placementPlas = null;
      placementPieces = null;
      setBoard = null;
    }
    /**
     * Keeps b itself, not a copy. apply clones it each time, so applying the event never changes
     * the stored board.
     */
    private Event(Board b) {
      type = SET_BOARD;
      src = -1;
      dest = -1;
      pla = b.getPlayer();
      piece = Piece.EMP;
      placementLocs = null;
      placementPlas = null;
      placementPieces = null;
      setBoard = b;
    }
    /**
     * The lists are copied, so later changes to the caller's lists do not reach the event.
     */
    private Event(int t, Player plaArg, ArrayList<Integer> locs, ArrayList<Player> plas, ArrayList<Piece> pieces) {
      type = t;
      src = -1;
      dest = -1;
      pla = plaArg;
      piece = Piece.EMP;
      placementLocs = new ArrayList<Integer>(locs);
      placementPlas = new ArrayList<Player>(plas);
      placementPieces = new ArrayList<Piece>(pieces);
      setBoard = null;
    }

    public static Event step(int s, int d, Player plaArg, Piece pieceArg) {
      return new Event(STEP,s,d,plaArg,pieceArg);
    }
    public static Event cap(int s, Player plaArg, Piece pieceArg) {
      return new Event(CAP,s,-1,plaArg,pieceArg);
    }
    public static Event pass(Player plaArg) {
      return new Event(PASS,-1,-1,plaArg, Piece.EMP);
    }
    public static Event setup(Player plaArg, ArrayList<Integer> locs, ArrayList<Player> plas, ArrayList<Piece> pieces) {
      return new Event(SETUP,plaArg,locs,plas,pieces);
    }
    public static Event setBoard(Board b) {
      return new Event(b);
    }
    public static Event changePlayer(Player plaArg) {
      return new Event(CHANGE_PLAYER,-1,-1,plaArg, Piece.EMP);
    }
    /**
     * A swap records no player or piece, so it uses NPLA and EMP.
     */
    public static Event swap(int s, int d) {
      return new Event(SWAP,s,d,Player.NPLA,Piece.EMP);
    }
    public static Event place(int s, Player plaArg, Piece pieceArg) {
      return new Event(PLACE,s,-1,plaArg,pieceArg);
    }
    public static Event remove(int s, Player plaArg, Piece pieceArg) {
      return new Event(REMOVE,s,-1,plaArg,pieceArg);
    }

    //Returns list of ordered groups of anims
    public ArrayList<ArrayList<Anim>> toAnim(AnimBoard animation) {
      AnimBoard.Square[] grid = animation.getSquaresGrid();
      ArrayList<Anim> anims = new ArrayList<Anim>();
      ArrayList<Anim> anims2 = null;
      if(type == STEP) {
        anims.add(new Anim(grid[src],grid[dest],pla,piece,0.1,0.5));
      }
      else if(type == CAP) {
        anims.add(new Anim(grid[src],null,pla,piece,0.1,0.5));
      }
      else if(type == PLACE) {
        anims.add(new Anim(null,grid[src],pla,piece,false,0.1,0.5));
      }
      else if(type == REMOVE) {
        anims.add(new Anim(grid[src],null,pla,piece,false,0.1,0.5));
      }
      else if(type == PASS || type == CHANGE_PLAYER) {
      }
      else if(type == SETUP) {
        for(int i = 0; i<placementLocs.size(); i++) {
          anims.add(new Anim(null,grid[placementLocs.get(i)],placementPlas.get(i),placementPieces.get(i),false,0.1,0.5));
        }
      }
      else if(type == SET_BOARD) {
        Board b = animation.getBoard();
        for(int y = 0; y<b.getYSize(); y++) {
        for(int x = 0; x<b.getXSize(); x++) {
          int loc = b.getLoc(x, y);

          boolean wrongPiece =
            (b.getOwner(loc) != setBoard.getOwner(loc) || b.getPiece(loc) != setBoard.getPiece(loc));

          // A removal is animated only where the current board has a piece and that square differs
          // from the target.
          if(b.getOwner(loc) != Player.NPLA && wrongPiece)
            anims.add(new Anim(grid[loc],null,b.getOwner(loc),b.getPiece(loc),false,0.1,0.5));
        }}
        anims2 = new ArrayList<Anim>();
        for(int y = 0; y<b.getYSize(); y++) {
        for(int x = 0; x<b.getXSize(); x++) {
          int loc = b.getLoc(x, y);

          boolean wrongOwner =
            (b.getOwner(loc) != setBoard.getOwner(loc) || b.getPiece(loc) != setBoard.getPiece(loc));

          if(setBoard.getOwner(loc) != Player.NPLA && wrongOwner)
            anims2.add(new Anim(null,grid[loc],setBoard.getOwner(loc),setBoard.getPiece(loc),false,0.1,0.5));
        }}

        // For example, moving from an empty board to a full one gives no removals, so the
        // placements become the first and only group.
        if(anims.size() == 0) {
          anims = anims2;
          anims2 = null;
        }
        // An empty placement list is dropped, so only non-empty second groups are returned.
        if(anims2 != null && anims2.size() == 0)
          anims2 = null;
      }
      else if(type == SWAP) {
        // Both pieces use the same distance-scaled timing, so the two moves stay in step.
        double speed = AnimBoard.swapPieceSpeedDistFactor(grid[src],grid[dest]) * (1.0/6.0);
        anims.add(new Anim(grid[src],grid[dest],Player.NPLA,Piece.EMP,speed,speed));
        anims.add(new Anim(grid[dest],grid[src],Player.NPLA,Piece.EMP,speed,speed));
      }
      else {
        assert(false);
      }

      ArrayList<ArrayList<Anim>> animsToReturn = new ArrayList<ArrayList<Anim>>();
      animsToReturn.add(anims);
      if(anims2 != null)
        animsToReturn.add(anims2);
      return animsToReturn;
    }

    /**
     * Works on a clone, so the input board is never modified. STEP moves the piece and advances
     * the step count without resolving captures; Node records those as separate CAP or REMOVE
     * events. SET_BOARD replaces the whole board with a clone of the stored one.
     */
    public Board apply(Board before) {
      Board b = before.clone();
      if(type == STEP) {
        b.stepNoCaps(b.getStep(src, dest));
        b.incStep();
      }
      else if(type == CAP) {
        b.resolveCap(src);
      }
      else if(type == PLACE) {
        b.setPiece(src, pla, piece);
      }
      else if(type == REMOVE) {
        b.removePiece(src);
      }
      else if(type == CHANGE_PLAYER) {
        //pla must be an actual player
        assert(pla != Player.NPLA);
        b.setPlayer(pla);
      }
      else if(type == PASS) {
        b.pass();
      }
      else if(type == SETUP) {
        // A SETUP whose player is NPLA leaves the player to move unchanged.
        if(pla != Player.NPLA)
          b.setPlayer(pla);
        for(int i = 0; i<placementLocs.size(); i++)
          b.setPiece(placementLocs.get(i), placementPlas.get(i), placementPieces.get(i));
      }
      else if(type == SET_BOARD) {
        b = setBoard.clone();
      }
      else if(type == SWAP) {
        b.swapPiece(src, dest);
      }
      else {
        assert(false);
      }
      return b;
    }
    /**
     * Collects src, dest and the placement squares, skipping the -1 held by unused fields. The
     * result is sorted and free of duplicates, so swap(5,3) gives [3,5].
     */
    public ArrayList<Integer> involvedLocs() {
      ArrayList<Integer> involvedLocs = new ArrayList<Integer>();
      if(src >= 0)
        involvedLocs.add(src);
      if(dest >= 0)
        involvedLocs.add(dest);
      if(placementLocs != null)
        involvedLocs.addAll(placementLocs);
      return EventTree.dedup(involvedLocs);
    }
    /**
     * Builds a compact text form using raw location numbers. Step and capture events have no
     * marker, while place, remove, setup, board, player and swap events are marked with '%'.
     */
    public String toString() {
      String s = "";
      if(type == STEP) {
        s += "" + getPieceChar(pla,piece) + src + "-" + dest;
      }
      else if(type == CAP) {
        s += "" + getPieceChar(pla,piece) + src + "x";
      }
      else if(type == PLACE) {
        s += "%" + getPieceChar(pla,piece) + src + "%";
      }
      else if(type == REMOVE) {
        s += "%" + getPieceChar(pla,piece) + src + "x";
      }
      else if(type == PASS) {
        s += "pass";
      }
      else if(type == SETUP) {
        s += "%SETUP ";
        for(int i = 0; i<placementLocs.size(); i++) {
          s += "" + getPieceChar(placementPlas.get(i),placementPieces.get(i)) + placementLocs.get(i) + ",";
        }
        s += ";";
      }
      else if(type == SET_BOARD) {
        s += "%SET_BOARD";
      }
      else if(type == CHANGE_PLAYER) {
        s += "%PLA" + pla;
      }
      else if(type == SWAP) {
        s += "%" + src + "-" + dest;
      }
      else {
        assert(false);
      }
      return s;
    }
  }

  /**
   * All tree state is transient and restored by readObject. current and currentNodeEventIdx form
   * the cursor, and activeHead is the node at the end of the defaultNext chain.
   */
  private transient Node root;
  private transient Node current;
  private transient int currentNodeEventIdx;
  private transient Node activeHead;

  public EventTree(Board startingPosition) {
    root = new Node(EventTree.Node.ROOT,startingPosition);
    current = root;
    currentNodeEventIdx = 0;
    activeHead = current;
  }

  /**
   * Returns the stored board object, not a clone.
   */
  public Board getCurrentBoard() {
    return current.boards.get(currentNodeEventIdx);
  }
  public Board getActiveHeadBoard() {
    return activeHead.endBoard;
  }

  public boolean withinMove() {
    return current.type == EventTree.Node.MOVE;
  }

  public boolean withinEdit() {
    return current.type == EventTree.Node.EDIT;
  }

  public boolean withinSetup() {
    return current.type == EventTree.Node.SETUP;
  }

  public TreeLoc currentLoc() {
    return new TreeLoc(current,currentNodeEventIdx);
  }

  public TreeLoc activeHead() {
    return new TreeLoc(activeHead,activeHead.events.size());
  }

  /**
   * Follows defaultNext from the cursor's node and stops before any EDIT child. The result is the
   * end of the last non-edit node on the preferred line.
   */
  public TreeLoc activeHeadNotCrossingEdit() {
    Node head = current;
    while(head.defaultNext != -1 && head.next.get(head.defaultNext).type != Node.EDIT)
      head = head.next.get(head.defaultNext);
    return new TreeLoc(head,head.events.size());
  }


  public Board getActiveHeadNotCrossingEditBoard() {
    return getBoardAtLoc(activeHeadNotCrossingEdit());
  }

  public Board getBoardAtLoc(TreeLoc loc) {
    return loc.node.boards.get(loc.eventIdx);
  }

  //Prev detailed -- move by single events, going to parent nodes, if possible.
  public TreeLoc prevDetailed() {
    // Above index 1, it steps back within the node. At index 1 or 0 it jumps to the parent's end,
    // whose board matches this node's index 0 because children start from the parent's endBoard.
    // Only the root, which has no parent, steps back from 1 to 0.
    if(currentNodeEventIdx > 1)
      return new TreeLoc(current,currentNodeEventIdx-1);

    if(current.prev != null)
      return new TreeLoc(current.prev,current.prev.events.size());

    else if(currentNodeEventIdx > 0)
      return new TreeLoc(current,currentNodeEventIdx-1);

    else
      return null;
  }

  //Next detailed - move by single events, going to next nodes, if they exist.
  public TreeLoc nextDetailed() {
    TreeLoc loc;

    // Inside a node, it advances one group. At the end of a node, it moves to index 1 of the
    // default child, skipping that child's index 0, which repeats the current end board. An empty
    // child gives null.
    if(currentNodeEventIdx < current.events.size()) {
      loc = new TreeLoc(current,currentNodeEventIdx+1);
    }
    else if(current.defaultNext != -1) {
      Node defaultNext = current.next.get(current.defaultNext);
      if(defaultNext.events.size() == 0)
        loc = null;
      else
        loc = new TreeLoc(defaultNext,1);
    }
    else {
      loc = null;
    }
    return loc;
  }


  public TreeLoc prevTopLevel() {
    return prevTopLevel(currentLoc());
  }
  public TreeLoc nextTopLevel() {
    return nextTopLevel(currentLoc());
  }
  //Move to the end of the preceding node, if it exists
  public TreeLoc prevTopLevel(TreeLoc loc) {
    TreeLoc locNext;
    if(loc.node.prev != null)
      locNext = new TreeLoc(loc.node.prev,loc.node.prev.events.size());
    else
      locNext = null;

    return locNext;
  }
  /**
   * From the middle of a node, it goes to that node's end. From the end, it goes to the end of the
   * default child, or null when there is none.
   */
  public TreeLoc nextTopLevel(TreeLoc loc) {
    TreeLoc locNext;
    if(loc.eventIdx < loc.node.events.size())
      locNext = new TreeLoc(loc.node,loc.node.events.size());
    else if(loc.node.defaultNext != -1)
      locNext = new TreeLoc(loc.node.next.get(loc.node.defaultNext),loc.node.next.get(loc.node.defaultNext).events.size());
    else
      locNext = null;

    return locNext;
  }

  /**
   * Stays at loc when it is the end of a complete node. Otherwise it falls back to the end of the
   * parent.
   */
  public TreeLoc prevTopLevelIfIncomplete(TreeLoc loc) {
    TreeLoc newLoc;
    if(isAtComplete(loc))
      newLoc = loc;
    else
      newLoc = prevTopLevel(loc);

    return newLoc;
  }

  //Whether move onto the next location leads to a situation where placements can modify that
  //loc and where pla can modify the positions
  public boolean nextIsSetupFor(TreeLoc loc, Player pla) {
    // Ends as true only when the board at loc is in setup with pla to move, and one more condition
    // holds: loc is in the ROOT with pla GOLD, or loc is in a SETUP node begun by GOLD with pla
    // SILV.
    boolean notSetup = true;
    Board b = getBoardAtLoc(loc);
    if(!b.isSetup() || b.getPlayer() != pla) {
      notSetup = true;
    }
    else if(loc.node.type == Node.ROOT && pla == Player.GOLD && getBoardAtLoc(loc).isSetup()) {
      notSetup = false;
    }
    else if(loc.node.type == Node.SETUP && loc.node.startBoard.getPlayer() == Player.GOLD && pla == Player.SILV) {
      notSetup = false;
    }
    return !notSetup;
  }
  //Returns a location that's after a setup, if the location is about to place setup pieces,
  //and returns the same location otherwise.
  public TreeLoc afterSetupPlaced(TreeLoc loc, boolean forward) {
    //Unless we're at the end of a node and the next node is a setup, return the original loc.
    if(loc.node.defaultNext == -1 || loc.eventIdx != loc.node.events.size())
      return loc;

    // Reached only at the end of a node that has a default child.
    Node nextNode = loc.node.next.get(loc.node.defaultNext);

    if(forward) {
      // Moving forward into a non-empty SETUP child lands after its first group instead of at its
      // start.
      if(nextNode.type != Node.SETUP || nextNode.events.size() <= 0)
        return loc;
      else
        return new TreeLoc(nextNode,1);
    }
    else {
      // Moving backward from the end of a non-empty SETUP node whose default child is also SETUP
      // lands after that node's first group.
      if(nextNode.type != Node.SETUP || loc.node.type != Node.SETUP || loc.node.events.size() <= 0)
        return loc;
      else
        return new TreeLoc(loc.node,1);
    }
  }


  public boolean isCurrentHead() {
    // True only at the end of a node that has no children.
    return this.currentNodeEventIdx == this.current.events.size() && this.current.next.size() == 0;
  }

  public boolean isAtComplete(TreeLoc loc) {
    return loc.eventIdx == loc.node.events.size() && loc.node.isComplete();
  }

  //Appends a new node of the given type after prev
  public Node newNode(int type, Node prev) {
    // The new node starts from a copy of prev's end board and becomes prev's default child.
    // activeHead advances only when prev was the head.
    Node n = new Node(type,prev.endBoard);
    n.linkFrom(prev);
    if(activeHead == prev)
      activeHead = n;
    return n;
  }

  private Node forkNode(TreeLoc forkLoc) {
    // The root cannot be forked because it has no parent to attach the copy to.
    assert(forkLoc.node.type != Node.ROOT);
    // The copy is truncated at forkLoc.eventIdx and becomes a new default sibling. The original
    // node and its subtree stay in the tree.
    Node n = new Node(forkLoc.node,forkLoc.eventIdx);
    n.linkFrom(forkLoc.node.prev);
    return n;
  }

  //If not at end of node, forks a new node.
  //Returns a location at the end of a node of the specified type.
  //If necessary, it will
  // - fork off of the previous move to do so.
  // - start a new node if the current one can't be appended to.
  public TreeLoc prepareForAddingEventOfType(int type, TreeLoc loc) {
    // For example, a cursor at index 2 of a four-group MOVE node gets a fork holding two groups.
    // If that fork is still unfinished, it returns (fork, 2). A new node at index 0 is started
    // whenever the node has another type, cannot be appended to, or already has children.
    Node n = loc.node;
    int newIdx = loc.eventIdx;

    if(loc.eventIdx != loc.node.events.size())
      n = forkNode(loc);

    if(n.type != type || n.isUnappendable() || n.hasNext()) {
      n = newNode(type,n);
      newIdx = 0;
    }
    return new TreeLoc(n,newIdx);
  }

  //If not at end of node, fork a new node. Otherwise, return the same loc.
  public TreeLoc forkIfNeededToAddAt(TreeLoc loc) {
    // The fork holds exactly eventIdx groups, so the returned loc is at its end.
    if(loc.eventIdx != loc.node.events.size())
      return new TreeLoc(forkNode(loc),loc.eventIdx);
    else
      return loc;
  }


  //Returns a TreeLoc where the event was added
  public TreeLoc addEvent(Event e, int type, TreeLoc loc) {
    // The returned index is one past the prepared index, which is the board after the event and
    // any captures it caused.
    TreeLoc newLoc = prepareForAddingEventOfType(type, loc);
    newLoc.node.addEvent(e);
    return new TreeLoc(newLoc.node,newLoc.eventIdx+1);
  }

  public TreeLoc addEventGroup(ArrayList<Event> evs, int type, TreeLoc loc) {
    TreeLoc newLoc = prepareForAddingEventOfType(type, loc);
    newLoc.node.addEventGroup(evs);
    return new TreeLoc(newLoc.node,newLoc.eventIdx+1);
  }



  public void setLoc(TreeLoc loc) {
    Node oldHead = activeHead;
    // The head is recomputed only when the node changes, by following defaultNext down from the
    // new node. Then every ancestor's defaultNext is pointed toward it, so the path from the root
    // to current becomes the preferred line.
    if(current != loc.node) {
      current = loc.node;
      activeHead = current;
      while(activeHead.defaultNext != -1)
        activeHead = activeHead.next.get(activeHead.defaultNext);

      //Adjust preferred next pointers
      Node n = current;
      while(n.prev != null) {
        n.prev.defaultNext = n.parentNextIdxForThisNode();
        n = n.prev;
      }
    }

    currentNodeEventIdx = loc.eventIdx;


    //If we came from a dead-end and didn't arrive at another dead-end or the same place,
    //clear the dead-end move
    if(!oldHead.isComplete() && oldHead.next.size() == 0 && !current.isDescendantOf(oldHead)) {
      if(current == oldHead) {
        oldHead.pruneToEvent(currentNodeEventIdx);
      }
      else {
        if(activeHead == oldHead)
          activeHead = oldHead.prev;
        oldHead.detachFromParent();
      }
    }
  }


  /**
   * Returns the path from src down to dest, both included, or null when dest is neither src nor
   * below it.
   */
  private ArrayList<Node> getNodesForward(Node src, Node dest) {
    ArrayList<Node> nodes = getNodesBackward(dest,src);
    if(nodes != null)
      Collections.reverse(nodes);
    return nodes;
  }
  /**
   * Climbs prev links from src. It returns null if the root is passed without meeting dest.
   */
  private ArrayList<Node> getNodesBackward(Node src, Node dest) {
    ArrayList<Node> nodes = new ArrayList<Node>();
    nodes.add(src);
    while(src != dest) {
      if(src.prev != null)
        nodes.add(src = src.prev);
      else {
        nodes = null;
        break;
      }
    }
    return nodes;
  }


  /**
   * Flattens the groups between two locations into single events, each paired with a cloned board
   * and an edit flag, then appends the board at dest. It returns null when dest is not reachable
   * downward, or when dest comes before src in the same node.
   */
  public EventsAndBoards getEventsForward(TreeLoc src, TreeLoc dest) {
    EventsAndBoards eandb = null;
    ArrayList<Node> nodes = getNodesForward(src.node,dest.node);
    if(nodes != null && ((src.node != dest.node || src.eventIdx <= dest.eventIdx))) {
      ArrayList<Event> events = new ArrayList<Event>();
      ArrayList<Board> boards = new ArrayList<Board>();
      ArrayList<Boolean> isEdit = new ArrayList<Boolean>();
      //Two cases - if on the same node, need to just go between the different
      //events, otherwise figure out partial start and end of each node
      if(src.node == dest.node) {
        for(int i = src.eventIdx; i < dest.eventIdx; i++) {
          events.addAll(src.node.events.get(i));
          // Every event in a group gets the same board, the one before the group. So a group
          // [step, cap] at index i adds two clones of boards[i].
          while(boards.size() < events.size())
            boards.add(src.node.boards.get(i).clone());
          while(isEdit.size() < events.size())
            isEdit.add(src.node.type == Node.EDIT);
        }
      }
      else {
        for(int i = src.eventIdx; i < src.node.events.size(); i++) {
          events.addAll(src.node.events.get(i));
          while(boards.size() < events.size())
            boards.add(src.node.boards.get(i).clone());
          while(isEdit.size() < events.size())
            isEdit.add(src.node.type == Node.EDIT);
        }
        // nodes[0] is src's node and the last entry is dest's node. Every node in between
        // contributes all of its groups.
        for(int i = 1; i < nodes.size()-1; i++) {
          Node n = nodes.get(i);
          for(int j = 0; j<n.events.size(); j++) {
            events.addAll(n.events.get(j));
            while(boards.size() < events.size())
              boards.add(n.boards.get(j).clone());
            while(isEdit.size() < events.size())
              isEdit.add(n.type == Node.EDIT);
          }
        }
        for(int i = 0; i < dest.eventIdx; i++) {
          events.addAll(dest.node.events.get(i));
          while(boards.size() < events.size())
            boards.add(dest.node.boards.get(i).clone());
          while(isEdit.size() < events.size())
            isEdit.add(dest.node.type == Node.EDIT);
        }
      }
      // This final board makes boards one entry longer than events.
      boards.add(dest.node.boards.get(dest.eventIdx).clone());
      eandb = new EventsAndBoards(events,boards,isEdit);
    }

    return eandb;
  }


  /**
   * The three lists are reversed in place, so events run from src back toward dest. boards[0] is
   * then the board at src, and boards[i+1] is the start-of-group board for events[i].
   */
  public EventsAndBoards getEventsBackward(TreeLoc src, TreeLoc dest) {
    //Get the reversed forward loc
    EventsAndBoards reversedEandb = getEventsForward(dest,src);
    EventsAndBoards eandb;
    if(reversedEandb == null)
      eandb = null;
    else {
      Collections.reverse(reversedEandb.events);
      Collections.reverse(reversedEandb.boards);
      Collections.reverse(reversedEandb.isEdit);
      eandb = reversedEandb;
    }
    return eandb;
  }

  public void collapseCurrentSetup() {
    if(current.type == EventTree.Node.SETUP) {
      // collapseSetup requires a childless node at its end. When the cursor is mid-node or the
      // node has children, a truncated fork is collapsed instead, and it becomes the parent's
      // default child.
      if(currentNodeEventIdx != current.events.size() || current.next.size() > 0)
        current = forkNode(currentLoc());
      current.collapseSetup();
      // After collapsing, index 1 is the end of the single remaining group.
      currentNodeEventIdx = 1;
    }
  }


  //////Serialization code//////////

  //Get all the nodes in the tree
  public ArrayList<Node> allNodes() {
    // Breadth-first from the root, using processedIdx as a queue pointer. The order is the root,
    // then its children in next order, then their children.
    ArrayList<Node> nodes = new ArrayList<Node>();
    nodes.add(root);
    int processedIdx = 0;

    while(processedIdx < nodes.size()) {
      Node pos = nodes.get(processedIdx++);
      nodes.addAll(pos.next);
    }

    return nodes;
  }


  /**
   * Each node's id is its position in allNodes. prev and next are transient, so the list is
   * written without following links, and the links are stored as ids. The write order here must
   * match the read order in readObject, and the end tag checks for that.
   */
  private synchronized void writeObject(ObjectOutputStream o) throws IOException {
    o.defaultWriteObject();

    //Give all nodes distinct ids for serialization so that we can save them all
    //in a single list, without running into object output stream repeat issues.
    ArrayList<EventTree.Node> nodes = this.allNodes();
    for(int i = 0; i<nodes.size(); i++)
      nodes.get(i).serializationId = i;
    for(int i = 0; i<nodes.size(); i++) {
      EventTree.Node node = nodes.get(i);
      node.prevSerializationId = (node.prev == null) ? -1 : node.prev.serializationId;
      node.nextSerializationId = new ArrayList<Integer>();
      for(int j = 0; j<node.next.size(); j++) {
        node.nextSerializationId.add(node.next.get(j).serializationId);
      }
    }

    // The count is written separately so readObject can check the list length.
    o.writeInt(nodes.size());
    o.writeObject(nodes);
    o.writeInt(currentNodeEventIdx);
    o.writeInt(current.serializationId);
    o.writeInt(activeHead.serializationId);
    o.writeInt(root.serializationId);
    o.writeObject("@EventTree@");
  }

  private synchronized void readObject(ObjectInputStream o)
      throws IOException, ClassNotFoundException {
    o.defaultReadObject();


    int size = o.readInt();
    // Unchecked cast: the stream is trusted to hold the node list written by writeObject.
    ArrayList<EventTree.Node> nodes = (ArrayList<EventTree.Node>)o.readObject();
    if(nodes.size() != size)
      throw new StreamCorruptedException("Nodes list not of expected size");

    //Refresh all the node referencing information from the serialization ids
    for(int i = 0; i<size; i++) {
      EventTree.Node node = nodes.get(i);
      node.prev = (node.prevSerializationId == -1) ? null : nodes.get(node.prevSerializationId);
      node.next = new ArrayList<Node>();
      for(int j = 0; j<node.nextSerializationId.size(); j++)
        node.next.add(nodes.get(node.nextSerializationId.get(j)));
    }

    // Read in the same order writeObject wrote these values.
    currentNodeEventIdx = o.readInt();
    current = nodes.get(o.readInt());
    activeHead = nodes.get(o.readInt());
    root = nodes.get(o.readInt());

    String check = (String)o.readObject();
    if(!check.equals("@EventTree@"))
      throw new StreamCorruptedException("Ending tag for eventTree not found");

  }
}
