/*
 * EventBoard pairs an event tree, which records the game's moves and edits and the current
 * position, with an animation board that draws pieces and plays animations. Drag input goes
 * straight to the animation board. The queries below check the dragged piece against the tree's
 * current board to find legal moves and to build highlights. Moving through history asks the tree
 * for the events between two locations, turns them into animation groups (reversed when going
 * backward), queues them, and then moves the tree's location. One piece of state persists between
 * calls: the last multi-step drag move found, which is reused as a bias until it is cleared.
 */
package net.welnetra.arimaa.core.board;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/* EventBoard
 *
 * EventBoard OWNS AN EventTree AND AnimBoard, handling the difference between the two, including drag-move, highlighting,
 * whose piece is under the cursor, finding legal/jump moves, illegal drags, etc.
 *
 * also for handling input
 *
 */
public class EventBoard implements Serializable {
	private static final long serialVersionUID = 2L;
	/* REFERENCES */
	/** Board's animation methods/data. */
	private AnimBoard animation;
	/** Board's event tree. Contains events for all moves in the current game, and also edits/things that are happening in the
	 * current position. */
	private EventTree tree; // includes current board
	/**
	 * Preferences are shared with the animation board; here they are read only for the
	 * frozen-square highlight option.
	 */
	private GamePreferences prefs;
	/** A bias for dragging moves, reused when looking up the next multi-step drag move. */
	private ArrayList<Integer> dragMoveBias;
	public String constructorErrorMsg;


	// CONSTRUCTOR

	public EventBoard(ArrayList<AnimBoard.Square> squs, ArrayList<AnimBoard.Piece> pieces, Board currentBoard,
            GamePreferences prefs) {
        // The animation board and the event tree are both built from the same currentBoard
        // argument.
        this.prefs = prefs;
		animation = new AnimBoard(squs, pieces, currentBoard, prefs);
		tree = new EventTree(currentBoard);
	}

	// ACCESSORS

	public Board getAnimatingBoard() { return animation.getBoard(); }
	public Board getActiveHeadBoard() { return tree.getActiveHeadBoard(); }
	/**
	 * This is the only synchronized method in the class, so it excludes only concurrent calls to
	 * itself on the same instance.
	 */
	public synchronized Board getActiveHeadNotCrossingEditBoard() {
        return tree.getActiveHeadNotCrossingEditBoard();
    }
	public Board getCurrentBoard() { return tree.getCurrentBoard(); }
	public EventTree.TreeLoc currentLoc() { return tree.currentLoc(); }
	public EventTree eventTree() { return tree; }
	public AnimBoard.Piece getDraggedPiece() { return animation.getDraggedPiece(); }
	public ArrayList<AnimBoard.Piece> getPieces() { return animation.getPieces(); }
	public AnimBoard.Square getDragDest() { return animation.getDragDest(); }
	public AnimBoard.Square[] getSquaresGrid() { return animation.getSquaresGrid(); }
	public AnimBoard.Square getSquare(double spaceX, double spaceY) { return animation.getSquare(spaceX, spaceY); }
	public AnimBoard.Square getSquareOnBoard(double spaceX, double spaceY) { return animation.getSquareOnBoard(spaceX, spaceY); }
	public AnimBoard.Square getSquareIfOccupied(double spaceX, double spaceY) { return animation.getSquareIfOccupied(spaceX, spaceY); }
	public AnimBoard.Piece pieceAtSquareIncludingTemp(AnimBoard.Square sq) { return animation.pieceAtSquareIncludingTemp(sq); }
	/**
	 * A drag runs as beginDrag, then any number of continueDrag calls, then one endDrag overload;
	 * each returns the animation board's piece for that step.
	 */
	public AnimBoard.Piece beginDrag(AnimBoard.Piece piece, double spaceX, double spaceY) { return animation.beginDrag(piece, spaceX, spaceY); }
	public AnimBoard.Piece continueDrag(double spaceX, double spaceY) { return animation.continueDrag(spaceX, spaceY); }
	public AnimBoard.Piece endDrag() { return animation.endDrag(); }
	public AnimBoard.Piece endDrag(double animTimeSecs) { return animation.endDrag(animTimeSecs); }
	public AnimBoard.Piece endDrag(double animTimeSecs, double xPreferredAnimTarget, double yPreferredAnimTarget) {
		return animation.endDrag(animTimeSecs,xPreferredAnimTarget,yPreferredAnimTarget);
	}
	public void skipAllAnimation() { animation.skipAll(); }
	public void skipAllBoardAnimation() { animation.skipAllBoard(); }
	public void skipAllStepAnimation() { animation.skipAllStep(); }
	public boolean anyAnimating() { return animation.anyAnimating(); }
	public boolean anyBoardAnimating() { return animation.anyBoardAnimating(); }
	public boolean anyStepAnimating() { return animation.anyStepAnimating(); }
	public boolean boardChangedAfterAnimate() { return animation.boardChangedAfterAnimate(); }
	public void animate() { animation.animate(); }
	public void setSoundPlayer(AnimBoard.SoundPlayer soundPlayer) { animation.setSoundPlayer(soundPlayer); }
	/**
	 * Returns false both when no square is under the point and when the square there is off the
	 * board.
	 */
	public boolean isBoardUnder(double spaceX, double spaceY) {
		AnimBoard.Square sq = animation.getSquare(spaceX,spaceY);
		return sq != null && sq.isBoard;
	}
	/**
	 * The current board reports pusher squares as location indices, which are mapped through the
	 * animation grid (indexed by board location); a null list stays null.
	 */
	public ArrayList<AnimBoard.Square> getPushLocPusherSquares() {
		ArrayList<Integer> locs = getCurrentBoard().getPushLocPusherSquares();
		ArrayList<AnimBoard.Square> squares;
		if (locs == null) { squares = null; }
		else {
			squares = new ArrayList<AnimBoard.Square>();
			for (int loc : locs) { squares.add(animation.getSquaresGrid()[loc]); }
		}
		return squares;
	}
	/**
	 * The illegal square gets the error colour first, then each pusher square from the current
	 * position gets the normal colour.
	 */
	public ArrayList<EventBoard.Highlight> getIllegalDragHighlights(AnimBoard.Square illegalDragSquare) {
		ArrayList<EventBoard.Highlight> highlights = new ArrayList<>();
		highlights.add(new EventBoard.Highlight(EventBoard.Highlight.HIGHLIGHT_ERROR,illegalDragSquare.loc));
		ArrayList<AnimBoard.Square> pusherSquares = getPushLocPusherSquares();
		if (pusherSquares != null) {
			for (int i = 0; i < pusherSquares.size(); i++)
				highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL, pusherSquares.get(i).loc));
		}
		return highlights;
	}
	/**
	 * Returns the squares a drag would touch, or null when nothing is dragged, the piece has no
	 * source square, or the drag is illegal. In edit mode or during setup the destination may be
	 * any square, including one off the board; otherwise only a board square counts.
	 */
	public ArrayList<AnimBoard.Square> getDragMoveSquares(boolean editBoard, boolean playingGame) {
		AnimBoard.Piece draggedPiece = animation.getDraggedPiece();
		if (draggedPiece == null) { return null; }
		AnimBoard.Square src = draggedPiece.src;
		AnimBoard.Square dest = ((editBoard || getCurrentBoard().isSetup()) ?
				                   animation.getSquare(draggedPiece.spaceX,draggedPiece.spaceY) :
				                   animation.getSquareOnBoard(draggedPiece.spaceX,draggedPiece.spaceY));
		if (src == null) { return null; }
		ArrayList<AnimBoard.Square> sqs = new ArrayList<>();
		// Dropping a piece back on its own square always highlights just the source, without
		// checking legality.
		if (src == dest) { sqs.add(src); return sqs; } // always highlighting src
		ArrayList<Integer> move;
		if (editBoard) { move = new ArrayList<>(); } // edit board can move anywhere
		else move = getLegalDragMove(src,dest,null,editBoard,playingGame);
		if (move == null) { return null; }
		// An empty move means a legal edit or setup drag; an off-board destination is left out of
		// the highlight.
		if (move.size() == 0) { // no steps: highlight src and, if on the board, dest
			sqs.add(src);
			if (dest != null && dest.isBoard) { sqs.add(dest); }
			return sqs;
		}
		AnimBoard.Square[] grid = animation.getSquaresGrid();
		for (int i = 0; i < move.size(); i++) {
			// Each step integer is decoded into its source and destination locations by the
			// current board. A two-step move a to b, then b to c, first gives a, b, b, c.
			sqs.add(grid[getCurrentBoard().getSrc(move.get(i))]);
			sqs.add(grid[getCurrentBoard().getDest(move.get(i))]);
		}
		// remove duplicates
		for (int i = 0; i < sqs.size(); i++) {
			boolean isDuplicate = false;
			for (int j = i+1; j < sqs.size(); j++) {
				if (sqs.get(i) == sqs.get(j)) { isDuplicate = true; break; }
			}
			// An entry is dropped when a later copy exists, and i is stepped back because removal
			// shifts the list. The last copy is kept, so a, b, b, c becomes a, b, c, with the
			// final destination still last.
			if (isDuplicate) { sqs.remove(i); i--; }
		}
		return sqs;
	}
	/**
	 * Highlights are added in order: an error on a drop square outside the legal path, then the
	 * path, then frozen squares. For a path a, b, c: a and b get the normal colour and c gets the
	 * good colour.
	 */
	public ArrayList<Highlight> getHighlights(boolean editBoard, boolean playingGame) {
		ArrayList<Highlight> highlights = new ArrayList<>();
		ArrayList<AnimBoard.Square> sqs = getDragMoveSquares(editBoard,playingGame);
		AnimBoard.Square dragDest = getDragDest();
		// This also fires when sqs is null, so any board square under an illegal drag is marked as
		// an error.
		if (dragDest != null && dragDest.isBoard && (sqs == null || !sqs.contains(dragDest))) {
			highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR,dragDest.loc));
		}
		if (sqs != null) {
			if (sqs.size() == 1) { // single piece - norm color: Highlight.HIGHLIGHT_NORMAL
				highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL,sqs.get(0).loc));
			}
			else if (sqs.size() > 1) { // normal hl for all but the last square, good hl for the last
				for (int i = 0; i < sqs.size()-1; i++) {
					highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL,sqs.get(i).loc));
				}
				highlights.add(new Highlight(Highlight.HIGHLIGHT_GOOD,sqs.get(sqs.size()-1).loc));
			}
		}
		if (prefs.highlightFrozen) {
            // Frozen squares are read from the animation board, so they match the position on
            // screen rather than the tree's head.
            for (int i = 0; i < animation.getBoard().getSize(); i++) {
                if (animation.getBoard().isFrozen(i)) {
                    // frozen squares get the error highlight
                    highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR, animation.getSquaresGrid()[i].loc));
                }
            }
        }
		return highlights;
	}
	/**
	 * A square is highlighted if it is in the viewer's setup zone on the board or holds one of the
	 * viewer's pieces; a square meeting both tests is still added only once.
	 */
	public ArrayList<Highlight> getHighlightsForSetup(Board.Player viewingPlayer) {
		ArrayList<Highlight> highlights = new ArrayList<>();
		AnimBoard.Square[] squares = getSquaresGrid();
		for (int i = 0; i < squares.length; i++) {
			if ((squares[i].isBoard && getCurrentBoard().isSetupZone(viewingPlayer,squares[i].loc))
				|| (squares[i].piece != null && squares[i].piece.owner == viewingPlayer)) {
				highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL,squares[i].loc));
			}
		}
		return highlights;
	}

	public double getXMinSpaceBound() { return animation.getXMinSpaceBound(); }
	public double getXMaxSpaceBound() { return animation.getXMaxSpaceBound(); }
	public double getYMinSpaceBound() { return animation.getYMinSpaceBound(); }
	public double getYMaxSpaceBound() { return animation.getYMaxSpaceBound(); }


	// PUBLIC STATIC METHODS

	public static EventTree.Event emptySetupEvent(Board.Player pla) {
		// These empty parallel lists make a setup event for the player that places nothing.
		ArrayList<Integer> placementLocs = new ArrayList<>();
		ArrayList<Board.Player> placementPlas = new ArrayList<>();
		ArrayList<Board.Piece> placementPieces = new ArrayList<>();
		return EventTree.Event.setup(pla,placementLocs,placementPlas,placementPieces);
	}
	public static EventTree.Event defaultSetupEvent(Board.Player pla) {
		EventTree.Event event;
		if (pla == Board.Player.GOLD) {

			// The three arrays are parallel: location, player ordinal and piece ordinal. Gold uses
			// each location from 0 to 15 once.
			int[] goldLocs     = new int[] {12, 11,  9, 14,  3,  4, 10, 13,  0,  1,  2,  8, 15,  5,  6,  7};
			int[] goldPlas     = new int[] {1,   1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1};
			int[] goldPieces   = new int[] {6,   5,  4,  4,  3,  3,  2,  2,  1,  1,  1,  1,  1,  1,  1,  1};

			ArrayList<Integer> placementLocs = new ArrayList<>();
			ArrayList<Board.Player> placementPlas = new ArrayList<>();
			ArrayList<Board.Piece> placementPieces = new ArrayList<>();
			for (int i = 0; i < goldLocs.length; i++) {
				placementLocs.add(goldLocs[i]);
				// The ordinals go through values(), so changing the order of either enum changes
				// what gets placed.
				placementPlas.add(Board.Player.values()[goldPlas[i]]);
				placementPieces.add(Board.Piece.values()[goldPieces[i]]);
			}
			event = EventTree.Event.setup(Board.Player.GOLD,placementLocs,placementPlas,placementPieces);
		}
		else {
			// Silver uses each location from 48 to 63 once, with the same piece ordinals in the
			// same order as gold.
			int[] silvLocs     = new int[] {51, 52, 49, 54, 59, 60, 50, 53, 56, 57, 58, 48, 55, 61, 62, 63};
			int[] silvPlas     = new int[] {0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0};
			int[] silvPieces   = new int[] {6,  5,  4,  4,  3,  3,  2,  2,  1,  1,  1,  1,  1,  1,  1,  1};

			ArrayList<Integer> placementLocs = new ArrayList<>();
			ArrayList<Board.Player> placementPlas = new ArrayList<>();
			ArrayList<Board.Piece> placementPieces = new ArrayList<>();
			for (int i = 0; i < silvLocs.length; i++) {
				placementLocs.add(silvLocs[i]);
				placementPlas.add(Board.Player.values()[silvPlas[i]]);
				placementPieces.add(Board.Piece.values()[silvPieces[i]]);
			}
			event = EventTree.Event.setup(Board.Player.SILV,placementLocs,placementPlas,placementPieces);
		}
		return event;
	}


	// UNDO / REDO QUERIES

	public boolean stepAnimating() { return animation.anyStepAnimating(); }
	public boolean canUndoStep() {
		// A step can be undone inside a move that is not yet complete, or inside a setup once its
		// event index is past 1.
		return (tree.withinMove() && !tree.currentLoc().node.isComplete())
				|| (tree.withinSetup() && tree.currentLoc().eventIdx > 1);
	}
	public boolean canUndoEdit() { return tree.withinEdit(); }
	public boolean canRedoEdit() {
		// Only an edit node counts as the next detailed location here.
		return tree.nextDetailed() != null && tree.nextDetailed().node.type == EventTree.Node.EDIT;
	}
	public boolean canUndoGameMove() {
		// Undo is refused while inside an edit, when the previous top-level node is the current
		// one, or when that node is the root.
		return tree.prevTopLevel() != null && !tree.withinEdit() && tree.prevTopLevel().node != tree.currentLoc().node
				&& tree.prevTopLevel().node.type != EventTree.Node.ROOT;
	}
	public boolean canRedoGameMove() {
		// A game redo needs a complete next top-level node that is not an edit; the view redo
		// below drops the edit test.
		return tree.nextTopLevel() != null && tree.nextTopLevel().node.type != EventTree.Node.EDIT
				&& tree.nextTopLevel().node.isComplete();
	}
	/**
	 * Viewing backward only needs a previous top-level location to exist.
	 */
	public boolean canUndoViewMove() { return tree.prevTopLevel() != null; }
	public boolean canRedoViewMove() {
		return tree.nextTopLevel() != null && tree.nextTopLevel().node.isComplete();
	}


	// METHODS for DRAG MOVE

	public boolean _squareHasPla(AnimBoard.Square s, Board.Player pla) {
		if (s == null) { return false; }
		// Off-board squares take their owner from the piece on them; board squares take it from
		// the current board.
		if (!s.isBoard) { return s.piece.owner == pla; }
		else { return getCurrentBoard().getOwner(s.loc) == pla; }
	}

	public void clearDragMoveBias() {
		// With the bias null, the next multi-move lookup is passed no bias.
		dragMoveBias = null;
	}
	public void clearAllTempPieces() {
		animation.clearAllTempPieces();
	}
	/**
	 * Returns null for an illegal drag, an empty list for a legal drag with no steps (edit and
	 * setup), or the step list of a game move. It needs edit mode or a game in progress.
	 */
	public ArrayList<Integer> getLegalDragMove(AnimBoard.Square src, AnimBoard.Square dest, AnimBoard.Piece mustMove,
	                                           boolean editBoard, boolean playingGame) {
		if (!editBoard && !playingGame) { return null; }
		if (src == null || src.piece == null) { return null; }
		Board board = getCurrentBoard();
		// The square must be empty both in the animation and in the current board's ownership.
		boolean destExistsAndIsEmptyBoard = (dest != null && dest.piece == null && dest.isBoard &&
				                             board.getOwner(dest.loc) == Board.Player.NPLA);
		if (editBoard) {
			// In edit mode a piece on the board may be dragged anywhere, even with no destination;
			// a piece off the board may only go to an empty board square.
			if (src.isBoard) { return new ArrayList<>(); }
			else if (!src.isBoard && destExistsAndIsEmptyBoard) { return new ArrayList<>(); }
			else { return null; }
		}
		else if (!board.isSetup()) {
			if (dest != null && src.isBoard && dest.isBoard) {
				// The src and dest arguments only select this branch; the source and destination
				// pairs come from every temporary piece on the animation board.
				ArrayList<Pair<Integer,Integer>> srcDests = new ArrayList<>();
				ArrayList<AnimBoard.Piece> pieces = animation.getPieces();
				for (int i = 0; i < pieces.size(); i++) {
					AnimBoard.Piece piece = pieces.get(i);
					if (piece.isTemp) { srcDests.add(new Pair<>(piece.src.loc,piece.tempDest.loc)); }
				}
				// A required piece adds a pair with -2 as its destination.
				if (mustMove != null) { srcDests.add(new Pair<>(mustMove.src.loc,-2)); }
				ArrayList<Integer> move = board.tryGetMultiMove(srcDests,dragMoveBias);
				// Unlike the edit and setup modes, an empty result counts as illegal here.
				if (move == null || move.size() == 0) { return null; }
				// The found move becomes the bias for the next lookup, until clearDragMoveBias
				// resets it.
				dragMoveBias = move;
				return move;
			}
			else { return null; }
		}
		else if (src.piece.owner != board.getPlayer()) { return null; }
		else if (dest != null && dest.piece != null && dest.piece.owner == Board.Player.opp(board.getPlayer())) { return null; }
		else if (dest != null && dest.isBoard && board.getOwner(dest.loc) == Board.Player.opp(board.getPlayer())) { return null; }
		boolean destIsSetupZone = dest != null && dest.isBoard && board.isSetupZone(board.getPlayer(),dest.loc);
		// A board piece may move within its own setup zone. A reserve piece may enter an empty
		// zone square. A board piece may also be dropped off the board or nowhere.
		if (src.isBoard && destIsSetupZone) { return new ArrayList<>(); } // legal drag!
		else if (!src.isBoard && destIsSetupZone && destExistsAndIsEmptyBoard) { return new ArrayList<>(); } // legal drag!
		else if (src.isBoard && dest == null) { return new ArrayList<>(); } // legal drag!
		else if (src.isBoard && dest != null && !dest.isBoard) { return new ArrayList<>(); } // legal drag!
		else { return null; }
	}






	// ANIMATE EVENTS



	public EventTree.TreeLoc addEvent(EventTree.Event event, int type, EventTree.TreeLoc currentLoc) {
		// Adds at the given location without forking and without moving the current location.
		return tree.addEvent(event,type,currentLoc);
	}
	public EventTree.TreeLoc addEventGroup(ArrayList<EventTree.Event> events, int type, EventTree.TreeLoc currentLoc) {
		return tree.addEventGroup(events,type,currentLoc);
	}
	public EventTree.TreeLoc addEmptyEvent(int type) {
		// The tree is moved to the prepared location before that location is returned.
		EventTree.TreeLoc loc = tree.prepareForAddingEventOfType(type,tree.currentLoc());
		tree.setLoc(loc);
		return loc;
	}
	public EventTree.TreeLoc addEventFromCurrent(EventTree.Event event, int type) {
		// The current location is replaced by whatever forkIfNeededToAddAt returns, and the event
		// is added there; the animation board is not touched.
		tree.setLoc(tree.forkIfNeededToAddAt(tree.currentLoc()));
		return tree.addEvent(event,type,tree.currentLoc());
	}
	public EventTree.TreeLoc addEventGroupFromCurrent(ArrayList<EventTree.Event> events, int type) {
		tree.setLoc(tree.forkIfNeededToAddAt(tree.currentLoc()));
		return tree.addEventGroup(events,type,tree.currentLoc());
	}
	public EventTree.TreeLoc addAndAnimateEventFromCurrent(EventTree.Event event, int type, boolean allowInstantMode) {
		// Same as addEventFromCurrent, except that it then animates from the old location to the
		// new one.
		tree.setLoc(tree.forkIfNeededToAddAt(tree.currentLoc()));
		EventTree.TreeLoc loc = tree.addEvent(event,type,tree.currentLoc());
		animateTo(loc,allowInstantMode);
		return loc;
	}
	public void jumpTo(EventTree.TreeLoc loc) {
		// Jumps without animation: the animation simply takes a clone of the tree's new current
		// board.
		tree.setLoc(loc);
		animation.setBoard(tree.getCurrentBoard().clone());
	}
	public void animateTo(EventTree.TreeLoc loc, boolean allowInstantMode) {
		animateTo(loc,false,null,allowInstantMode);
	}

	public void jumpToPrevComplete() {
		// Jumps back only when the current location is not already at a complete point.
		if (!tree.isAtComplete(tree.currentLoc())) { jumpTo(tree.prevTopLevel()); }
	}

	public void animateTo(EventTree.TreeLoc loc, boolean fastForward, AnimBoard.Piece piece, boolean allowInstantMode) {
		// The forward path is tried first and the backward path second; if neither exists, the
		// code falls back to an instant jump.
		EventTree.EventsAndBoards eventsAndBoards = tree.getEventsForward(tree.currentLoc(),loc);
		boolean isForward = true;
		if (eventsAndBoards == null) {
			eventsAndBoards = tree.getEventsBackward(tree.currentLoc(),loc);
			isForward = false;
			if (eventsAndBoards == null) { jumpTo(loc); return; } // fail
		}

		// setup loop
		ArrayList<ArrayList<AnimBoard.Anim>> animGroups = new ArrayList<>();
		ArrayList<Board> animBoards = new ArrayList<>();
		ArrayList<Integer> animSoundEffects = new ArrayList<>();
		ArrayList<Boolean> animIsInstant = new ArrayList<>();
		for (int idx = 0; idx < eventsAndBoards.events.size(); idx++) {
			EventTree.Event event = eventsAndBoards.events.get(idx);
			// Only edit events can skip animation, and only when the caller allows it.
			boolean instant = allowInstantMode && eventsAndBoards.isEdit.get(idx);
			ArrayList<ArrayList<AnimBoard.Anim>> anims = event.toAnim(animation);
			if (!isForward) {
				for (int i = 0; i < anims.size(); i++) {
					ArrayList<AnimBoard.Anim> subAnims = anims.get(i);
					// Going backward, each animation is reversed and the group order flipped, so
					// the last step plays first.
					for (int j = 0; j < subAnims.size(); j++) { subAnims.set(j,subAnims.get(j).getReverse()); }
				}
				Collections.reverse(anims);
			}
			animGroups.addAll(anims);
			animIsInstant.add(instant);
			// Index idx+1 is the board after this event, so the board list holds one more entry
			// than the event list.
			Board board = eventsAndBoards.boards.get(idx+1);
			animBoards.add(board);
			// Sound applies only to forward, non-instant animation. Captures and removals get the
			// capture sound, steps, places and swaps the step sound, and everything else is silent.
			if (!instant && isForward && (event.type == EventTree.Event.CAP || event.type == EventTree.Event.REMOVE)) {
				animSoundEffects.add(AnimBoard.CAP_SOUND_EFFECT);
			}
			else if (!instant && isForward && (event.type == EventTree.Event.STEP || event.type == EventTree.Event.PLACE || event.type == EventTree.Event.SWAP)) {
				animSoundEffects.add(AnimBoard.STEP_SOUND_EFFECT);
			}
			else { animSoundEffects.add(AnimBoard.NO_SOUND_EFFECT); }
			// An event with several groups, such as a board reset that removes and then places
			// pieces, repeats its board, sound and instant flag for each group.
			while (animBoards.size() < animGroups.size()) {
				animBoards.add(board);
				animSoundEffects.add(animSoundEffects.get(animSoundEffects.size()-1));
				animIsInstant.add(instant);
			}
		}

		// actual initial move for place setup animation
		if (piece != null && animGroups.size() >= 1 && animGroups.get(animGroups.size()-1).size() == 1) {
			AnimBoard.Anim endAnim = animGroups.get(animGroups.size()-1).get(0);
			if (endAnim.src == null && endAnim.dest != null && endAnim.dest.isBoard && endAnim.piece == piece.piece &&
					endAnim.pla == piece.owner && piece.src != null && !piece.src.isBoard) {
				AnimBoard.Anim newAnim = new AnimBoard.Anim(piece.src,endAnim.dest,endAnim.pla,endAnim.piece,
						0.1,0.5);
				animGroups.get(animGroups.size()-1).set(0,newAnim);
			}
		}

		// call enqueue in order to add to animation queue
		for (int i = 0; i < animGroups.size(); i++) {
			// The lists hold one entry per group, so they are indexed by group here.
			animation.enqueue(animGroups.get(i),animBoards.get(i),!isForward,animSoundEffects.get(i),animIsInstant.get(i));
		}
		// The tree moves to the target at once, while the queued animations play out afterwards.
		tree.setLoc(loc);
		if (fastForward) {
			animation.fastForwardWithoutMovingPieces();
		}
	}


	/**
	 * Collapses the current setup in the event tree.
	 */
	public void collapseSetup() {
		tree.collapseCurrentSetup();
	}


	public String getFullMovesString() {
		// The moves string is taken from the active head, without crossing an edit.
		EventTree.TreeLoc loc = tree.activeHeadNotCrossingEdit();
		return _getMovesString(loc);
	}
	public String getFullWholeMovesString() {
		EventTree.TreeLoc loc = tree.activeHeadNotCrossingEdit();
		// A trailing incomplete move is dropped by stepping back to the previous top-level
		// location.
		loc = tree.prevTopLevelIfIncomplete(loc);
		return _getMovesString(loc);
	}
	public String getCurrentMovesString() {
		return _getMovesString(tree.currentLoc());
	}
	/**
	 * Each line is split on spaces and its first token dropped; a line "x y z" gives "y z " with a
	 * trailing space.
	 */
	public static ArrayList<String> getMoveListFromMovesString(String movesString) {
		ArrayList<String> moves = new ArrayList<>();
		String[] pieces = movesString.split("\n");
		for (int i = 0; i < pieces.length; i++) {
			String[] subPieces = pieces[i].split(" ");
			// Parsing stops at the first line with fewer than two tokens, so any later lines are
			// ignored.
			if (subPieces.length < 2) { break; }
			String move = "";
			for (int j = 1; j < subPieces.length; j++) {
				move += subPieces[j] + " ";
			}
			moves.add(move); // drops the first space-separated token of each line
		}
		return moves;
	}
	public String _getMovesString(EventTree.TreeLoc loc) {
		// The string comes from the board stored at that tree location.
		return tree.getBoardAtLoc(loc).getMoveString();
	}

	/**
	 * Pairs a colour constant with a square location; off-board squares can appear too, as in the
	 * setup highlights. Both fields are final.
	 */
	public static class Highlight implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final int HIGHLIGHT_GOOD = 2;
		public static final int HIGHLIGHT_ERROR = 1;
		public static final int HIGHLIGHT_NORMAL = 0;

		public final int color;
		public final int loc;
		public Highlight(int color, int loc) { this.color = color; this.loc = loc; }
	}
}
