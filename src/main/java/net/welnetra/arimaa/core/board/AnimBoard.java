/*
 * Keeps a set of display squares and pieces in step with a logical Board and moves the pieces
 * smoothly between squares, one tick per animate() call. The squares are board squares plus a row
 * of capture squares for each player. Callers queue groups of Anims with enqueue, each paired with
 * the board that should hold once the group ends. Each tick binds the pieces for the head group's
 * Anims, steps every animating piece toward its target, and, once none of that group's pieces is
 * still animating, pops the group and adopts its board. The drag calls move one piece by pointer
 * deltas and expect an empty queue. The skip methods run silent ticks until the chosen kind of
 * motion is over.
 */
package net.welnetra.arimaa.core.board;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**A graphics-free, representation-independent class that handles smooth animation of pieces over boards along with associated effects*/
@SuppressWarnings("serial")
public class AnimBoard implements Serializable {
  private static final long serialVersionUID = 2L;

  //SOUND EFFECTS
  public static final int NO_SOUND_EFFECT = 0;
  /**
   * Sound codes handed to SoundPlayer.playSound; fastForwardWithoutMovingPieces keeps the
   * numerically largest code, so a larger value counts as louder.
   */
  public static final int STEP_SOUND_EFFECT = 1;
  public static final int CAP_SOUND_EFFECT = 2;

  public static final double[] ANIM_SPEEDS = {0.34, 0.5, 0.78, 1.65, 20.0};

  /**
   * Distances in space units that a piece covers per tick, before _animate multiplies them by
   * prefs.animSpeedFactor.
   */
  public static final double FORWARD_PIECE_SPEED = 0.1;
  public static final double REVERSE_PIECE_SPEED = 0.5;
  public static final double DRAG_PIECE_SPEED = 0.3333333333333333;
  public static final double RELEASE_PIECE_SPEED = 0.16666666666666666;
  /**
   * A square's hit box reaches scale/2*0.8 + 0.25 from its centre on each axis; for scale 1 that
   * is 0.65, so boxes of unit squares spaced 1 apart overlap and the nearest centre wins.
   */
  public static final double SQUARE_FUDGE_FACTOR = 0.8;
  public static final double SQUARE_FUDGE_ADD = 0.5;
  /**
   * Shuffle speed is used by _collapseCapSquares, swap speed by _putInCapSquare.
   */
  private static final double CAP_SQUARE_SHUFFLE_SPEED = 0.16666666666666666;
  public static final double SWAP_PIECE_SPEED = 0.16666666666666666;

  /**
   * Target scale a dragged piece grows to; the big one is used when prefs.extraEnlargeDrag is set.
   */
  public static final double DRAGGED_SCALE = 1.04;
  public static final double BIG_DRAGGED_SCALE = 1.28;
  
  public static final int ANIMATION_FPS = 60;
  //Amount to shift the scale per frame
  public static final double PIECE_DRAG_SCALE_PER_FRAME = 0.08333333333333333;
  public static final double PIECE_MOVE_SCALE_PER_FRAME = 0.08333333333333333;
  /**
   * The capture step is taken against a piece's scale each tick; with a factor of 1, a piece of
   * scale 1 shrinks away in 8 ticks.
   */
  public static final double PIECE_CAP_SCALE_PER_FRAME = 0.125;

  /**A class used to tell this animator classes that there is an animation to process for pieces at the board*/
  public static class Anim implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * Null until _beginUnstartedAnims binds a piece through _assignAnimPiece; once set, the Anim
     * counts as started and later ticks skip it.
     */
    Piece animPiece;
    /**
     * A null src means the piece comes in from its owner's capture row and grows in place; a null
     * dest means it shrinks away and then goes to a capture square.
     */
    final Square src, dest;
    /**
     * With a null src these pick which capture-row piece to bring in; with a board src they are
     * only checked by assertions, where NPLA and EMP match anything.
     */
    final Board.Player pla;
    final Board.Piece piece;
    /**
     * speed drives this Anim; reverseSpeed becomes the speed of the Anim made by getReverse.
     */
    final double speed, reverseSpeed;
    final boolean growShrinkIfCap;

    public Anim(Square src, Square dest, Board.Player pla, Board.Piece piece, double speed, double reverseSpeed) {
      this.src = src; this.dest = dest; this.pla = pla; this.piece = piece; this.speed = speed; this.reverseSpeed = reverseSpeed;
      this.growShrinkIfCap = true;
    }

    public Anim(Square src, Square dest, Board.Player pla, Board.Piece piece, boolean growShrinkIfCap, double speed, double reverseSpeed) {
      this.src = src; this.dest = dest; this.pla = pla; this.piece = piece; this.speed = speed; this.reverseSpeed = reverseSpeed;
      this.growShrinkIfCap = growShrinkIfCap;
    }

    public Square maybeGetSrc() {
      return src;
    }

    public Square maybeGetDest() {
      return dest;
    }

    /**
     * Swaps squares and speeds; it always uses the six-argument constructor, so growShrinkIfCap is
     * true, and it has no bound piece.
     */
    public Anim getReverse() {
      return new Anim(dest,src,pla,piece,reverseSpeed,speed);
    }

    @Override
    public String toString() {
      // Concatenates the parts with no separators.
      return ""+src+dest+pla+piece;
    }
  }

  /**A class used to represent each piece on the board*/
  public static class Piece implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * Indexed first by owner ordinal, then by piece ordinal; read only by toString.
     */
    private static final char[][] PIECECHARS = {{'@','r','c','d','h','m','e'},{'#','R','C','D','H','M','E'}};

    public final int id;
    /**
     * src is the square the piece sits on or is leaving, and dest is the square it is heading for;
     * a null dest means it is leaving the board, a null src that it is appearing.
     */
    public Square src,dest;

    /**
     * While isTemp is set, _animate steers the piece to tempDest instead of dest;
     * clearAllTempPieces clears the flag so the piece returns toward dest.
     */
    public boolean isTemp;
    public Square tempDest;

    /**
     * Current drawn centre and size, in the same space as the squares; _animate moves them toward
     * the target each tick.
     */
    public double scale,spaceX,spaceY;
    /**
     * animationSpeed is the per-tick distance before the preference factor; only pieces with
     * animating set are processed by _animate.
     */
    double animationSpeed;
    boolean animating;
    public final Board.Player owner; public final Board.Piece piece;

    public Piece(Board.Player owner, Board.Piece piece, int id) {this.id = id; this.owner = owner; this.piece=piece;}

    @Override
    public String toString() {
      return ""+PIECECHARS[owner.ordinal()][piece.ordinal()]+"("+src+"-"+dest+")";
    }

    private Piece(Piece other) {
      id = other.id;
      src = other.src;
      dest = other.dest;
      isTemp = other.isTemp;
      tempDest = other.tempDest;
      scale = other.scale;
      spaceX = other.spaceX;
      spaceY = other.spaceY;
      animationSpeed = other.animationSpeed;
      animating = other.animating;
      owner = other.owner;
      piece = other.piece;
    }
    /**
     * Copies field by field; src, dest and tempDest still refer to the same Square objects.
     */
    public Piece cloneUnsafe() {
      return new Piece(this);
    }
  }

  /**A class used to represent each square on the board*/
  public static class Square implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * Centre and size in space units; scale sets both the hit box and the scale a piece settles to
     * here.
     */
    public double spaceX,spaceY;
    public final double scale;

    /**
     * boardX and boardY are 0 for capture squares.
     */
    public final boolean isBoard; final int boardX,boardY;
    /**
     * Index into squaresGrid; the AnimBoard constructor sizes that array to the number of squares,
     * so every loc must be below that count.
     */
    final int loc;
    final Board.Player capPlayer; //NPLA for board squares
    /**
     * Position within the player's capture row and the index into capSquares for that player.
     */
    final int capIdx;

    /**
     * Occupant as tracked by the animator: set when a piece finishes arriving, cleared when an
     * Anim lifts the piece off.
     */
    public Piece piece;
    public Square(double spaceX, double spaceY, double scale, int boardX, int boardY, int boardXSize, int boardYSize) {
      this.spaceX = spaceX; this.spaceY = spaceY; this.scale = scale;
      this.isBoard = true;
      this.boardX = boardX; this.boardY = boardY;
      loc = Board.getLoc(boardX,boardY,boardXSize,boardYSize);
      capPlayer = Board.Player.NPLA;
      capIdx = 0;
    }

    public Square(double spaceX, double spaceY, double scale, Board.Player capPlayer, int capIdx, int boardSize, int piecesPerPla) {
      this.spaceX = spaceX; this.spaceY = spaceY; this.scale = scale;
      this.isBoard = false;
      boardX = 0; boardY = 0;
      // Capture squares follow the board locations. Example: boardSize 64, piecesPerPla 16, player
      // ordinal 1 and capIdx 3 give 16+64+3 = 83.
      loc = capPlayer.ordinal() * piecesPerPla + boardSize + capIdx;
      this.capPlayer = capPlayer;
      this.capIdx = capIdx;
    }

    private Square(Square other) {
      spaceX = other.spaceX;
      spaceY = other.spaceY;
      scale = other.scale;
      isBoard = other.isBoard;
      boardX = other.boardX;
      boardY = other.boardY;
      loc = other.loc;
      capPlayer = other.capPlayer;
      capIdx = other.capIdx;
      piece = other.piece;
    }

    @Override
    public String toString() {
      // Board squares print a letter and a digit from 0-based coordinates, so (2,4) gives "c5";
      // capture squares print X, then g for GOLD or s otherwise, then capIdx.
      return isBoard ? ""+(char)(boardX+'a')+(char)(boardY+'1') : "X"+((capPlayer == Board.Player.GOLD)?'g':'s')+capIdx+"";
    }
    /**
     * The copy shares the same Piece object as its occupant.
     */
    public Square cloneUnsafe() {
      return new Square(this);
    }
  }

  /**
   * Gets the head group's sound code when that group starts a piece moving during animate().
   */
  public static interface SoundPlayer {
    void playSound(int sound);
  }

  /**
   * Latest logical position reached; replaced when a group finishes, or by enqueue with immediate
   * set.
   */
  private Board board = new Board();
  private ArrayList<Square> squares;
  private ArrayList<Piece> pieces;
  /**
   * Squares indexed by loc.
   */
  private Square[] squaresGrid;
  private Square[][] capSquares; //First index by player, second by capIdx

  private GamePreferences prefs;

  /**
   * Four parallel queues in which index 0 is the running group; every add and remove touches all
   * four together so they stay aligned.
   */
  private ArrayList<ArrayList<Anim>> animGroups;
  private ArrayList<Board> animBoards;
  private ArrayList<Integer> animSoundEffects;
  private ArrayList<Boolean> animIsInstant;

  /**
   * Set only between beginDrag and endDrag; lastDragX and lastDragY hold the pointer at the
   * previous drag call, so only deltas move the piece and the grab offset is kept.
   */
  private Piece draggedPiece;
  private boolean boardChangedAfterAnimate;

  private double lastDragX, lastDragY;

  private SoundPlayer soundPlayer;

  /**
   * Returns the square root of the distance between the squares, floored at 1. Example: centres 4
   * apart give 2. A null square, or a distance below 1, gives 1.
   */
  public static double swapPieceSpeedDistFactor(Square src, Square dest) {
    double factor = 1.0;
    if (src != null && dest != null) {
      double distsq = (src.spaceX - dest.spaceX) * (src.spaceX - dest.spaceX) + (src.spaceY - dest.spaceY) * (src.spaceY - dest.spaceY);
      if (distsq < 1.0) factor = 1.0;
      else {
        double dist = Math.sqrt(distsq);
        factor = Math.sqrt(dist);
      }
    }
    return factor;
  }

  /**
   * Scales the distance by sqrt 2 before the root, so the cutoff distsq < 0.5 matches a scaled
   * distance below 1. Example: 2 units away gives distsq 4, a scaled distance of about 2.83 and a
   * factor of about 1.68.
   */
  public static double releasePieceSpeedDistFactor(Piece p, Square dest) {
    //Grow speed factor with the square root of the distance from piece to destination
    double factor = 1.0;
    if (p != null && dest != null) {
      double distsq = (p.spaceX - dest.spaceX) * (p.spaceX - dest.spaceX) + (p.spaceY - dest.spaceY) * (p.spaceY - dest.spaceY);
      if (distsq < 0.5) factor = 1.0;
      else {
        double dist = Math.sqrt(2.0 * distsq);
        factor = Math.sqrt(dist);
      }
    }
    return factor;
  }

  /**
   * Copies both lists shallowly; the Square and Piece objects are shared with the caller.
   */
  public AnimBoard(ArrayList<Square> squares, ArrayList<Piece> pieces, Board board, GamePreferences prefs) {
    this.squares = new ArrayList<Square>(squares);
    this.pieces = new ArrayList<Piece>(pieces);
    this.prefs = prefs;

    // capSquares is filled by capIdx, so each player's capture squares must have capIdx values
    // running from 0 to count-1.
    squaresGrid = new Square[squares.size()];
    for (Square sq: squares)
      squaresGrid[sq.loc] = sq;

    capSquares = new Square[2][];
    for (int i = 0; i<2; i++) {
      int numCapSquares = 0;
      for (Square sq: squares)
        if (!sq.isBoard && sq.capPlayer.ordinal() == i)
          numCapSquares++;
      capSquares[i] = new Square[numCapSquares];
      for (Square sq: squares) 
        if (!sq.isBoard && sq.capPlayer.ordinal() == i)
          capSquares[i][sq.capIdx] = sq;
    }

    animGroups = new ArrayList<ArrayList<Anim>>();
    animBoards = new ArrayList<Board>();
    animSoundEffects = new ArrayList<Integer>();
    animIsInstant = new ArrayList<Boolean>();
    draggedPiece = null;
    boardChangedAfterAnimate = false;

    // Runs last because it needs the grid, the capture rows and the queues built above.
    setBoard(board);
  }

  /**
   * Puts the piece at rest on the square, with src and dest both pointing to it, and links the
   * square back to it.
   */
  private void _init_assign(Piece piece, Square square) {
    piece.spaceX = square.spaceX;
    piece.spaceY = square.spaceY;
    piece.scale = square.scale;
    piece.src = square;
    piece.dest = square;
    piece.isTemp = false;
    piece.tempDest = null;
    piece.animating = false;
    square.piece = piece;
  }

  /**
   * Ends any drag and plays out every queued animation first, so no piece is mid-flight; then it
   * empties all squares and places the pieces again from b.
   */
  public void setBoard(Board b) {
    endDrag();
    skipAll();
    // Cloned, so later changes to the caller's Board do not reach this animator.
    board = b.clone();

    for (Square s: squares)
      s.piece = null;
    // A working copy, so taking out placed pieces does not shrink this.pieces.
    ArrayList<Piece> pieces = new ArrayList<Piece>(this.pieces);

    //Assign pieces to board squares, removing them from the remaining pieces list
    for (Square sq: squares)
      if (sq.isBoard && board.getOwner(sq.loc) != Board.Player.NPLA)
        for (int pieceIdx = 0; pieceIdx < pieces.size(); pieceIdx++)
          if (pieces.get(pieceIdx).owner == board.getOwner(sq.loc) && pieces.get(pieceIdx).piece == board.getPiece(sq.loc)) {
            _init_assign(pieces.get(pieceIdx),sq);
            // The piece leaves the working list and the loop breaks, so one piece is never placed
            // twice and the removal does not disturb the index.
            pieces.remove(pieceIdx);
            break;
          }

    //Shove the remaining pieces into cap squares
    int goldSquareIdx = 0;
    int silvSquareIdx = 0;
    // The pieces left over fill each owner's capture row from index 0 in list order; the row needs
    // at least as many squares as pieces left over.
    for (Piece pieceToPlace: pieces)
      if (pieceToPlace.owner == Board.Player.GOLD)
        _init_assign(pieceToPlace,capSquares[Board.Player.GOLD.ordinal()][goldSquareIdx++]);
      else
        _init_assign(pieceToPlace,capSquares[Board.Player.SILV.ordinal()][silvSquareIdx++]);
  }

  /**
   * Returns the internal Board, not a copy.
   */
  public Board getBoard() {
    return board;
  }
  public Piece getDraggedPiece() {
    return draggedPiece;
  }

  public Square[] getSquaresGrid() {
    return squaresGrid;
  }
  public ArrayList<Piece> getPieces() {
    return pieces;
  }

  public void setSoundPlayer(SoundPlayer s) {
    soundPlayer = s;
  }

  //Non-root methods===============================================================================

  public Square getDragDest() {
    // Null when nothing is being dragged or the piece's centre lies in no hit box.
    return draggedPiece == null ? null : _closestSquare(draggedPiece.spaceX,draggedPiece.spaceY);
  }

  /**
   * The four bounds take the outer edge over all squares, capture squares included; with no
   * squares they return the ±1e8 start values.
   */
  public double getXMinSpaceBound() {
    double bestX = 100000000;
    for (int i = 0; i < squares.size(); i++) {
      Square sq = squares.get(i);
      if (sq.spaceX - sq.scale/2.0 < bestX) bestX = sq.spaceX - sq.scale/2.0;
    }
    return bestX;
  }
  public double getXMaxSpaceBound() {
    double bestX = -100000000;
    for (int i = 0; i < squares.size(); i++) {
      Square sq = squares.get(i);
      if (sq.spaceX + sq.scale/2.0 > bestX) bestX = sq.spaceX + sq.scale/2.0;
    }
    return bestX;
  }
  public double getYMinSpaceBound() {
    double bestY = 100000000;
    for (int i = 0; i < squares.size(); i++) {
      Square sq = squares.get(i);
      if (sq.spaceY - sq.scale/2.0 < bestY) bestY = sq.spaceY - sq.scale/2.0;
    }
    return bestY;
  }
  public double getYMaxSpaceBound() {
    double bestY = -100000000;
    for (int i = 0; i < squares.size(); i++) {
      Square sq = squares.get(i);
      if (sq.spaceY + sq.scale/2.0 > bestY) bestY = sq.spaceY + sq.scale/2.0;
    }
    return bestY;
  }

  public Square getSquare(double spaceX, double spaceY) {
    return _closestSquare(spaceX,spaceY);
  }

  public Square getSquareOnBoard(double spaceX, double spaceY) {
    return _closestSquareOnBoard(spaceX,spaceY);
  }

  /**
   * The assertions expect no drag and no queued groups. The square must hold a piece drawn near
   * the point as well as contain the point in its hit box.
   */
  public Square getSquareIfOccupied(double spaceX, double spaceY) {
    assert(draggedPiece == null);
    assert(animGroups.isEmpty());
    Square occupied = _closestOccupiedSquare(spaceX,spaceY);
    //Only return the square if there is a piece on it
    if (occupied != null && occupied.piece != null)
      ;
    else
      occupied = null;
    return occupied;
  }

  //Find the temp piece at a given square if it exists, otherwise findt the permanent piece
  public Piece pieceAtSquareIncludingTemp(Square square) {
    // Temp pieces are searched first, so a temp piece bound for the square beats its permanent
    // occupant; an occupant that is itself temp is ignored.
    for (int i = 0; i < pieces.size(); i++)
    {
      Piece piece = pieces.get(i);
      if (piece.isTemp && piece.tempDest == square)
        return piece;
    }

    if (square.piece != null && !square.piece.isTemp)
      return square.piece;
    return null;
  }

  /**
   * Setting animating lets the next ticks move each piece from its temp spot back toward dest.
   */
  public void clearAllTempPieces() {
    for (int i = 0; i < pieces.size(); i++)
    {
      Piece piece = pieces.get(i);
      if (piece.isTemp)
      {
        piece.isTemp = false;
        piece.animating = true;
      }
    }
  }

  /**
   * The piece is not moved yet; animating lets _animate grow it to the drag scale.
   */
  public Piece beginDrag(Piece piece, double spaceX, double spaceY) {
    assert(draggedPiece == null);
    assert(animGroups.isEmpty());
    draggedPiece = piece;
    draggedPiece.animating = true;
    lastDragX = spaceX;
    lastDragY = spaceY;
    return draggedPiece;
  }

  /**
   * Moves by the pointer delta since the last call and does nothing if no drag is active.
   */
  public Piece continueDrag(double spaceX, double spaceY) {
    if (draggedPiece == null) return null;

    assert(animGroups.isEmpty());
    draggedPiece.spaceX += spaceX - lastDragX;
    draggedPiece.spaceY += spaceY - lastDragY;
    lastDragX = spaceX;
    lastDragY = spaceY;
    draggedPiece.animating = true;
    return draggedPiece;
  }

  /**
   * The huge speed snaps the position on the next tick while the scale settles in steps; from 1.04
   * to 1.0 the gap is 0.04, under one step, so the piece finishes on that tick.
   */
  public Piece endDrag() {
    if (draggedPiece == null) return null;

    draggedPiece.animationSpeed = 100000;
    draggedPiece.animating = true;
    Piece p = draggedPiece;
    draggedPiece = null;
    return p;
  }

  public Piece endDrag(double animSpeed) {
    if (draggedPiece == null) return null;

    draggedPiece.animationSpeed = animSpeed;
    draggedPiece.animating = true;
    Piece p = draggedPiece;
    draggedPiece = null;
    return p;
  }

  /**
   * Applies the final pointer delta before release, so the glide starts from the drop point.
   */
  public Piece endDrag(double animSpeed, double spaceX, double spaceY) {
    if (draggedPiece == null) return null;

    draggedPiece.spaceX += spaceX - lastDragX;
    draggedPiece.spaceY += spaceY - lastDragY;
    lastDragX = spaceX;
    lastDragY = spaceY;

    draggedPiece.animationSpeed = animSpeed;
    draggedPiece.animating = true;
    Piece p = draggedPiece;
    draggedPiece = null;
    return p;
  }

  /**
   * True only while groups are queued; pieces may still be settling after a drag.
   */
  public boolean anyStepAnimating() {
    return !animGroups.isEmpty();
  }

  /**
   * Ignores pieces that move only between capture squares, such as the shuffles made by
   * _collapseCapSquares.
   */
  public boolean anyBoardAnimating() {
    if (!animGroups.isEmpty()) return true;
    for (Piece p: pieces)
      if (p.animating && (p.dest == null || p.src == null || p.dest.isBoard || p.src.isBoard || p.isTemp)) return true;
    return false;
  }

  public boolean anyAnimating() {
    if (!animGroups.isEmpty()) return true;
    for (Piece p: pieces)
      if (p.animating) return true;
    return false;
  }

  //Enqueues a set of animations such that at the end of them, the board will contain 'board'
  public void enqueue(ArrayList<Anim> anims, Board board, boolean immediate, int soundEffect, boolean instant) {
    // The Anim list is copied and the board cloned, so the caller may reuse both.
    animGroups.add(new ArrayList<Anim>(anims));
    animBoards.add(board.clone());
    animSoundEffects.add(soundEffect);
    animIsInstant.add(instant);

    // With immediate set, the board reached just before this group becomes the given board: the
    // current board if this is the only group, or else the target of the group ahead of it.
    // Example: with three groups queued, index 1 changes.
    if (immediate) {
      if (animBoards.size() == 1) this.board = board.clone();
      else animBoards.set(animBoards.size()-2,board.clone());
    }
  }

  //Relevant ONLY if you skipAll or animate, and says whether the board changed as a result
  public boolean boardChangedAfterAnimate() {
    return boardChangedAfterAnimate;
  }

  //Execute a single animation tick of both pieces and and animation sequence if there is one
  //NOTE: can be called even if nothing's animating
  public void animate() {
    boardChangedAfterAnimate = false;
    animate(true);
  }
  /**
   * After one tick, keeps ticking while the head group is instant, so an instant group plays out
   * all its ticks inside a single call.
   */
  private void animate(boolean playSound) {
    _animate(playSound);
    while(animGroups.size() > 0 && animIsInstant.get(0))
      _animate(playSound);
  }

  /**
   * Binds pieces for the head group's Anims that are not yet started. It returns that group's
   * sound only if at least one Anim started on this call, so a group's sound plays once.
   */
  private int _beginUnstartedAnims() {
    int soundEffect = NO_SOUND_EFFECT;
    assert(draggedPiece == null);
    ArrayList<Anim> anims = animGroups.get(0);
    boolean newAnim = false;
    for (int animIdx = 0; animIdx < anims.size(); animIdx++) {
      Anim anim = anims.get(animIdx);
      // Started Anims are skipped, so calling this on every tick leaves pieces already in flight
      // alone.
      if (anim.animPiece != null) continue;
      boolean success = _assignAnimPiece(anim);

      // An Anim whose source square is empty is dropped; the index steps back so the next element
      // is not skipped.
      if (!success) {
        anims.remove(animIdx);
        animIdx--;
        continue;
      }
      newAnim = true;

      Piece piece = anim.animPiece;
      Square src = anim.maybeGetSrc();
      Square dest = anim.maybeGetDest();

      piece.src = src;
      piece.dest = dest;
      // An incoming piece starts at its destination with scale 0 and grows in place.
      if (src == null) {
        piece.spaceX = piece.dest.spaceX;
        piece.spaceY = piece.dest.spaceY;
        piece.scale = 0.0;
      }

      piece.animationSpeed = anim.speed;
      piece.animating = true;
    }

    return newAnim ? animSoundEffects.get(0) : soundEffect;
  }

  /**
   * Sets the flag when this tick advances to a queued board; the public animate and skip calls
   * clear it first, so it reports whether any of their ticks did.
   */
  private void _animate(boolean playSound) {
    // Starts any new Anims before stepping the pieces, so they move on the same tick.
    if (animGroups.size() > 0) {
      int sound = _beginUnstartedAnims();
      if (playSound && soundPlayer != null && sound != NO_SOUND_EFFECT)
        soundPlayer.playSound(sound);
    }

    for (int i=0; i<pieces.size(); i++) {
      Piece piece = pieces.get(i);
      if (piece.animating) {
        Square src = piece.src;
        // src stays the real square while a temp piece is aimed at tempDest.
        Square dest = piece.isTemp? piece.tempDest : piece.dest;
        // Only the scale changes for a dragged piece. Example: from 1.0 to 1.28 with a factor of 1
        // it goes 1.083, 1.167, 1.25, then snaps to 1.28 after 4 ticks.
        if (piece == draggedPiece) {
          double draggedScale = prefs.extraEnlargeDrag ? BIG_DRAGGED_SCALE : DRAGGED_SCALE;
          if (piece.scale != draggedScale) {
            double scaleSpeed = PIECE_DRAG_SCALE_PER_FRAME * prefs.animSpeedFactor;
            double dscale = Math.abs(draggedScale - piece.scale);
            if (dscale <= scaleSpeed) piece.scale = draggedScale;
            else piece.scale += (draggedScale > piece.scale ? 1 : -1) * scaleSpeed;
          }
        }
        else if (src != null && dest != null) {
          double dx = dest.spaceX - piece.spaceX;
          double dy = dest.spaceY - piece.spaceY;
          double dist = Math.sqrt(dx*dx + dy*dy);
          double dscale = Math.abs(dest.scale - piece.scale);
          double speed = piece.animationSpeed * prefs.animSpeedFactor;
          double scaleSpeed = PIECE_MOVE_SCALE_PER_FRAME * prefs.animSpeedFactor;

          // Finishes when the position is within one step and the scale within one unscaled step.
          if (dist <= speed && dscale <= PIECE_MOVE_SCALE_PER_FRAME /*close enough*/)
            _finishPieceAnimation(piece);
          else {
            // Snaps the position once in range while the scale keeps stepping.
            if (dist <= speed) {
              piece.spaceX = dest.spaceX;
              piece.spaceY = dest.spaceY;
            }
            else {
              // Rescales the offset to exactly one step of length speed along the line.
              dx *= speed / dist;
              dy *= speed / dist;
              piece.spaceX += dx;
              piece.spaceY += dy;
            }
            if (dscale <= scaleSpeed) piece.scale = dest.scale;
            else piece.scale = piece.scale + (dest.scale > piece.scale ? 1 : -1) * scaleSpeed;
          }
        }
        else if (src != null && dest == null) {
          // A captured piece shrinks in place, then _finishPieceAnimation gives it a capture
          // square.
          double scaleSpeed = PIECE_CAP_SCALE_PER_FRAME * prefs.animSpeedFactor;
          if (piece.scale <= scaleSpeed) _finishPieceAnimation(piece);
          else piece.scale = piece.scale - scaleSpeed;
        }
        else if (src == null && dest != null) {
          // An incoming piece grows from 0 until it is within one step of the square's scale.
          double scaleSpeed = PIECE_CAP_SCALE_PER_FRAME * prefs.animSpeedFactor;
          if (piece.scale >= dest.scale - scaleSpeed) _finishPieceAnimation(piece);
          else piece.scale = piece.scale + scaleSpeed;
        }
        else assert(false);
      }
    }

    //If no piece of the current group is still animating, advance to the board associated with the group.
    if (animGroups.size() > 0) {
      // Every Anim left in the group has a bound piece, since unbound ones were removed; a group
      // left empty finishes on the same tick.
      boolean anyAnimAnimating = false;
      for (Anim anim: animGroups.get(0))
        if (anim.animPiece.animating) {
          anyAnimAnimating = true;
          break;
        }
      if (!anyAnimAnimating) {
        animGroups.remove(0);
        board = animBoards.remove(0);
        animSoundEffects.remove(0);
        animIsInstant.remove(0);
        boardChangedAfterAnimate = true;
      }
    }
  }

  /**
   * Drops the drag and temp placements, then runs silent ticks until no group and no piece is
   * left.
   */
  public void skipAll() {
    boardChangedAfterAnimate = false;
    endDrag();
    clearAllTempPieces();
    while(anyAnimating()) animate(false);
  }

  /**
   * As skipAll, but stops once only moves between capture squares remain.
   */
  public void skipAllBoard() {
    boardChangedAfterAnimate = false;
    endDrag();
    clearAllTempPieces();
    while(anyBoardAnimating()) animate(false);
  }

  /**
   * Leaves the drag and temp pieces alone and stops when the queue empties, even if pieces are
   * still moving.
   */
  public void skipAllStep() {
    boardChangedAfterAnimate = false;
    while(anyStepAnimating()) animate(false);
  }

  //Private methods===============================================================================

  private Square _closestSquare(double spaceX, double spaceY) {
    // Among squares whose hit box holds the point, keeps the nearest centre; null if there is
    // none.
    Square closestSquare = null;
    double closestDist = 1e6;

    for (int i=0; i<squares.size(); i++) {
      double distX = squares.get(i).spaceX - spaceX;
      double distY = squares.get(i).spaceY - spaceY;
      double dist = Math.sqrt(distX*distX + distY*distY);
      if (Math.abs(distX) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && Math.abs(distY) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && dist < closestDist) {
        closestSquare = squares.get(i);
        closestDist = dist;
      }
    }

    return closestSquare;
  }

  /**
   * Same as _closestSquare, but only board squares can match.
   */
  private Square _closestSquareOnBoard(double spaceX, double spaceY) {
    Square closestSquare = null;
    double closestDist = 1e6;

    for (int i=0; i<squares.size(); i++) {
      double distX = squares.get(i).spaceX - spaceX;
      double distY = squares.get(i).spaceY - spaceY;
      double dist = Math.sqrt(distX*distX + distY*distY);
      if (Math.abs(distX) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && Math.abs(distY) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && squares.get(i).isBoard && dist < closestDist) {
        closestSquare = squares.get(i);
        closestDist = dist;
      }
    }

    return closestSquare;
  }

  private static double sq(double x) {return x*x;}

  /**
   * Also requires the occupant's drawn centre to lie within sqrt 2 times the square's scale of the
   * point, about 1.41 for scale 1.
   */
  private Square _closestOccupiedSquare(double spaceX, double spaceY) {
    Square closestSquare = null;
    double closestDist = 1e6;

    for (int i=0; i<squares.size(); i++) {
      double distX = squares.get(i).spaceX - spaceX;
      double distY = squares.get(i).spaceY - spaceY;
      double dist = Math.sqrt(distX*distX + distY*distY);
      if (Math.abs(distX) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && Math.abs(distY) < squares.get(i).scale/2.0 * SQUARE_FUDGE_FACTOR + SQUARE_FUDGE_ADD/2.0
          && squares.get(i).piece != null && sq(spaceX - squares.get(i).piece.spaceX) + sq(spaceY - squares.get(i).piece.spaceY) <= 2.0 * sq(squares.get(i).scale)
          && dist < closestDist) {
        closestSquare = squares.get(i);
        closestDist = dist;
      }
    }

    return closestSquare;
  }

  /**
   * Each dropped group still binds its pieces, lifting them from their squares, and each piece's
   * src is set to its dest without moving spaceX or spaceY, so pieces then glide from where they
   * are drawn with the last group.
   */
  public void fastForwardWithoutMovingPieces() {
    //Drop all but the last animation group, keeping the loudest sound effect for the last group
    boardChangedAfterAnimate = false;
    int loudestSound = NO_SOUND_EFFECT;
    while (animGroups.size() > 1) {
      int sound = _beginUnstartedAnims();
      if (sound > loudestSound) loudestSound = sound;

      animGroups.remove(0);
      board = animBoards.remove(0);
      animSoundEffects.remove(0);
      animIsInstant.remove(0);
      boardChangedAfterAnimate = true;

      for (Piece piece: pieces)
        if (piece.dest != null) {
          // Pieces with a null dest keep their old src.
          piece.src = piece.dest;
          piece.src.piece = piece;
        }
    }
    if (animSoundEffects.get(0) > loudestSound) loudestSound = animSoundEffects.get(0);
    animSoundEffects.set(0,loudestSound);
  }

  /**
   * For a captured piece, _putInCapSquare picks the square; the lines below then place the piece
   * there at once at that square's scale, while any pieces it displaced glide on.
   */
  private void _finishPieceAnimation(Piece piece) {

    if (piece.dest == null)
      _putInCapSquare(piece);

    Square tempDest = piece.isTemp ? piece.tempDest : piece.dest;
    piece.spaceX = tempDest.spaceX;
    piece.spaceY = tempDest.spaceY;
    piece.scale = tempDest.scale;

    piece.animating = false;
    // src takes dest even for a temp piece, which stays drawn at tempDest.
    piece.src = piece.dest;
    piece.src.piece = piece;
  }

  /**
   * A null src takes the first square, in the order of the squares list, in player pla's capture
   * row that holds that piece type, then closes the gap. A board src gives up its occupant. It
   * returns false for an empty source.
   */
  private boolean _assignAnimPiece(Anim anim) {
    assert(anim.animPiece == null);
    Square src = anim.maybeGetSrc();
    if (src == null) {
      for (Square s: squares) {
        if (s.isBoard) continue;
        if (s.capPlayer != anim.pla) continue;
        if (s.piece == null || s.piece.piece != anim.piece) continue;
        Piece p = s.piece;
        s.piece = null;
        _collapseCapSquares(s.capPlayer);
        anim.animPiece = p;
        return true;
      }
      assert(false);
      return false;
    }
    else if (src.piece != null) {
      assert(anim.pla == Board.Player.NPLA || anim.pla == src.piece.owner);
      assert(anim.piece == Board.Piece.EMP || anim.piece == src.piece.piece);

      Piece p = src.piece;
      src.piece = null;
      anim.animPiece = p;

      if (!src.isBoard)
        _collapseCapSquares(src.capPlayer);
      return true;
    }
    return false;
  }

  /**
   * Walks the owner's row carrying a piece. When the carried piece outranks the occupant under
   * Board.Piece.lt (leq once a displaced piece is carried), the two are swapped and the displaced
   * piece is carried on; the first empty square ends the walk.
   */
  private void _putInCapSquare(Piece piece) {
    //Take a piece that is not on the board, and put it in a cap square, animating appropriately
    Piece leftoverPiece = piece;
    Square[] capSqs = capSquares[piece.owner.ordinal()];
    for (int i=0; i<capSqs.length; i++) {
      Square sq = capSqs[i];
      if (sq.piece == null) {
        sq.piece = leftoverPiece;
        leftoverPiece.dest = sq;
        leftoverPiece.animationSpeed = SWAP_PIECE_SPEED;
        leftoverPiece.animating = true;
        return;
      }
      else if ((leftoverPiece != piece && Board.Piece.leq(sq.piece.piece,leftoverPiece.piece)) ||
          (Board.Piece.lt(sq.piece.piece,leftoverPiece.piece))) {
        Piece newLeftoverPiece = sq.piece;
        sq.piece = leftoverPiece;
        leftoverPiece.dest = sq;
        leftoverPiece.animationSpeed = SWAP_PIECE_SPEED;
        leftoverPiece.animating = true;
        //Swap the leftover piece with the one at the cap square
        leftoverPiece = newLeftoverPiece;
      }
    }
  }

  private void _collapseCapSquares(Board.Player pla) {
    //Take all pieces in a player's cap square and shift them to the left,
    //eliminating any gaps, animating appropriately.
    Square[] capSqs = capSquares[pla.ordinal()];
    // fillIdx is the next slot to fill. Example: a row A,_,B,_,C leaves A in place, moves B to 1
    // and C to 2.
    int fillIdx = 0;
    for (int i=0; i<capSqs.length; i++) {
      Square sq = capSqs[i];
      if (sq.piece == null)
        ;
      else if (i == fillIdx)
        fillIdx += 1;
      else {
        Square fillSq = capSqs[fillIdx];
        Piece shifter = sq.piece;
        sq.piece = null;
        fillSq.piece = shifter;
        shifter.dest = fillSq;
        shifter.animationSpeed = CAP_SQUARE_SHUFFLE_SPEED;
        shifter.animating = true;
        fillIdx++;
      }
    }
  }

}
