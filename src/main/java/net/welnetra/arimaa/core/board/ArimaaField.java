/*
 * Connects a pointer-driven Arimaa board view to an EventBoard's event tree and to the external
 * players. It switches between viewing, editing and playing a game, and turns presses, drags,
 * releases, passes, undo/redo and move strings into events added to the tree. An AnimationThread
 * advances animation under this object's monitor and calls _stepAnimationDone when a step
 * finishes; that call either reports a winner or hands the turn to an ExternalPlaThread. The
 * external thread waits for a move without holding the lock, then applies it through _makeMove
 * under the lock. Each external job carries the externalJobId it was started with, so a result
 * from a stopped or outdated job is dropped. All mutable state is guarded by this object's
 * monitor, which the animation thread waits on and which _wakeAnimThread signals.
 */
package net.welnetra.arimaa.core.board;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements the sound-player callback so the event board's sounds reach the listener; listener
 * and athread are transient, so after deserialization both are null until setListener and
 * startThreads are called again.
 */
public class ArimaaField implements AnimBoard.SoundPlayer, Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * Every call to these callbacks is made while the caller holds this field's monitor, so an
	 * implementation runs with that lock held.
	 */
	public interface Listener {
		/**
		 * Show a message to the user.
		 */
		void reportMessage(String message);
		void fieldStateChanged();
		void fieldAnimated();
		void showPlayGameDialog();
		void reportWinner(Board.Player winner, String winMessage);

		void playSound(int soundNum);
	}
	private transient Listener listener;

	private EventBoard eventBoard;
	private GamePreferences prefs;

	//Game state---------------------------------------------------
	private boolean playingGame; //If true, add events instead to the event tree and play against external players
	private boolean isEdit; //If true, editing board by adding events directly to event tree.
	private boolean isOnline;

	private ExternalPlayer goldPla;
	private ExternalPlayer silvPla;

	/**
	 * Incremented each time an external job starts or is stopped; a worker thread whose captured
	 * id no longer matches discards its result.
	 */
	private int externalJobId;
	private transient AnimationThread athread;
	/**
	 * True while an external player is working on the current position; while set, human presses,
	 * drags and passes are refused.
	 */
	private boolean externalThinking;
	/**
	 * Holds a wake request made while no animation thread exists, so the next thread started still
	 * runs the step-completion check once.
	 */
	private boolean stepNotDoneOnNextAThread;

	/**
	 * Board square whose press had no legal step; it is highlighted until the mouse is released.
	 */
	private AnimBoard.Square illegalDragSquare;
	private ArrayList<EventBoard.Highlight> extraHighlights;

	//---------------------------------------------------

	public ArimaaField(
		EventBoard b,
		ExternalPlayer gplayer,
		ExternalPlayer splayer,
		GamePreferences p
	) {
		listener = null;

		prefs = p;
		eventBoard = b;
		// Routes sounds from the event board through playSound below to the listener.
		eventBoard.setSoundPlayer(this);

		playingGame = false;
		isEdit = false;
		isOnline = false;

		goldPla = gplayer;
		silvPla = splayer;
		externalJobId = 0;
		athread = null;
		externalThinking = false;

		illegalDragSquare = null;
		extraHighlights = new ArrayList<EventBoard.Highlight>();
	}

	//-----------------------------------
	// THREAD METHODS
	//-----------------------------------

	public synchronized void startThreadsIfNeeded() {
		if(!threadsRunning())
			startThreads();
	}

	public synchronized void startThreads() {
		// Requires that no thread is running; startThreadsIfNeeded checks this before calling.
		assert(athread == null);
		athread = new AnimationThread(this);
		// Carries over a wake request that arrived while no thread existed.
		if(stepNotDoneOnNextAThread) {
			stepNotDoneOnNextAThread = false;
			athread.stepNotDone = true;
		}
		athread.start();
	}

	public synchronized boolean threadsRunning() {
		return athread != null;
	}


	/**
	 * Not synchronized as a whole: the lock is dropped before join, because a thread blocked in
	 * wait must reacquire the monitor to see killed and exit, so joining while holding it would
	 * deadlock.
	 */
	public void stopThreads() {
		AnimationThread t;
		synchronized (this) {
			_stopExternal();
			eventBoard.skipAllAnimation();

			if(athread == null)
				return;
			t = athread;
			// Clearing athread first also makes the old thread's own check fail, so it leaves its
			// loop even if it misses killed.
			athread = null;
			t.killed = true;
			// Wakes a thread sleeping in field.wait() so it can notice killed.
			notifyAll();
		}

		boolean success = false;
		// Retries join after each interrupt and swallows the interrupt, so the method returns only
		// once the thread has ended.
		while(!success) {
			try {
				t.join();
				success = true;
			}
			catch (InterruptedException e) {
			}
		}
	}

	//-----------------------------------
	// ACCESSOR METHODS
	//-----------------------------------

	public synchronized Board getBoard() {
		return eventBoard.getCurrentBoard();
	}
	public synchronized Board getAnimatingBoard() {
		return eventBoard.getAnimatingBoard();
	}
	public synchronized Board getActiveHeadBoard() {
		return eventBoard.getActiveHeadBoard();
	}
	public synchronized Board getActiveHeadNotCrossingEditBoard() {
		return eventBoard.getActiveHeadNotCrossingEditBoard();
	}

	public synchronized AnimBoard.Piece getDraggedPiece() {
		return eventBoard.getDraggedPiece();
	}

	public synchronized ExternalPlayer getGoldPla() { return goldPla; }
	public synchronized ExternalPlayer getSilvPla() { return silvPla; }

	public synchronized Board.Player getWinner() { return eventBoard.getCurrentBoard().getWinner(); }
	public synchronized String getWinMessage() { return eventBoard.getCurrentBoard().getWinMessage(); }

	public synchronized boolean externalThinking() {
		return externalThinking;
	}

	public synchronized ArrayList<AnimBoard.Piece> getPieces() {
		return eventBoard.getPieces();
	}
	public AnimBoard.Square getDragDest() {
		return eventBoard.getDragDest();
	}
	public synchronized AnimBoard.Square[] getSquaresGrid() {
		return eventBoard.getSquaresGrid();
	}
	public GamePreferences getPreferences() {
		return prefs;
	}
	/**
	 * Keeps the same prefs object and fills it through copyFrom, so anyone holding the reference
	 * from getPreferences uses the same object afterwards.
	 */
	public void setPreferences(GamePreferences copyPrefs) {
		prefs.copyFrom(copyPrefs);
	}
	public boolean isBoardUnder(double spaceX, double spaceY) {
		return eventBoard.isBoardUnder(spaceX,spaceY);
	}

	//-----------------------------------
	// CONFIG METHODS
	//-----------------------------------

	public synchronized void setGoldPla(ExternalPlayer pla) {
		// Player changes are ignored while a game is in progress.
		if(playingGame) return;
		goldPla = pla;
		_fieldStateChanged();
	}

	public synchronized void setSilvPla(ExternalPlayer pla) {
		if(playingGame) return;
		silvPla = pla;
		_fieldStateChanged();
	}

	/**
	 * Gives false for any value other than GOLD or SILV, e.g. NPLA.
	 */
	private boolean _isExternal(Board.Player pla) {
		return
			(pla == Board.Player.GOLD && goldPla.isExternal()) ||
			(pla == Board.Player.SILV && silvPla.isExternal());
	}

	//----------------------------------------------------------------
	// HIGHLIGHTS
	//----------------------------------------------------------------

	public synchronized void addHighlight(EventBoard.Highlight h) {
		extraHighlights.add(h);
	}
	public synchronized void clearHighlights() {
		extraHighlights.clear();
	}

	public synchronized ArrayList<EventBoard.Highlight> getHighlights() {
		// Starts from the event board's own highlights for the current mode, then adds
		// illegal-drag, setup and caller-added highlights in that order.
		ArrayList<EventBoard.Highlight> ret = eventBoard.getHighlights(isEdit,playingGame);

		if(illegalDragSquare != null) {
			assert(illegalDragSquare.isBoard);
			ret.addAll(eventBoard.getIllegalDragHighlights(illegalDragSquare));
		}

		// Setup-placement highlights appear only during a game when both the animating and the
		// current board are in setup and the local side is to place pieces.
		if(playingGame && eventBoard.getAnimatingBoard().isSetup() && eventBoard.getCurrentBoard().isSetup() && !_isExternal(eventBoard.getCurrentBoard().getPlayer())) {
			Board.Player pla = eventBoard.getAnimatingBoard().getPlayer();
			if(eventBoard.getCurrentBoard().getPlayer() == pla && !_isExternal(pla))
				ret.addAll(eventBoard.getHighlightsForSetup(pla));
		}

		ret.addAll(extraHighlights);
		return ret;
	}

	//----------------------------------------------------------------

	public synchronized void setListener(Listener l) {
		listener = l;
	}

	private void _fieldStateChanged() {
		if(listener != null)
			listener.fieldStateChanged();
	}

	/**
	 * True when only gold is external, or, with flipBoardHvH on, in a human-vs-human game whose
	 * active head has silver to move and no winner; e.g. both local, flip on, silver to move gives
	 * true, and gold to move gives false.
	 */
	public synchronized boolean shouldReversePlayersWhenDrawing() {
		return
			(getGoldPla().isExternal() && !getSilvPla().isExternal()) ||
			(
				prefs.flipBoardHvH &&
				!getGoldPla().isExternal() && !getSilvPla().isExternal() &&
				playingGame() &&
				getActiveHeadBoard().getPlayer() == Board.Player.SILV &&
				getActiveHeadBoard().getWinner() == Board.Player.NPLA
			);
	}
	public synchronized double getXMinSpaceBound() {
		return eventBoard.getXMinSpaceBound();
	}
	public synchronized double getXMaxSpaceBound() {
		return eventBoard.getXMaxSpaceBound();
	}
	public synchronized double getYMinSpaceBound() {
		return eventBoard.getYMinSpaceBound();
	}
	public synchronized double getYMaxSpaceBound() {
		return eventBoard.getYMaxSpaceBound();
	}


	//------------------------------------------------------------------------------------------
	// ACTION METHODS
	//------------------------------------------------------------------------------------------

	private synchronized void beginDefaultSetup(Board.Player pla) {
		// A setup must not start while an external player is thinking; ExternalPlaThread clears
		// the flag before any move that may lead here.
		assert(!externalThinking);

		eventBoard.skipAllBoardAnimation();

		EventTree.Event setup = EventBoard.defaultSetupEvent(pla);
		boolean overlap = false;
		// One occupied placement square is enough to choose the empty setup.
		Board board = eventBoard.getCurrentBoard();
		for(int i = 0; i < setup.placementLocs.size(); i++) {
			if(!board.isEmpty(setup.placementLocs.get(i))) {
				overlap = true;
				break;
			}
		}
		if(overlap) {
			setup = EventBoard.emptySetupEvent(pla);
		}

		// In edit mode the animation flag is off.
		eventBoard.addAndAnimateEventFromCurrent(setup,EventTree.Node.SETUP,!isEdit);
		// Requests a step-completion check once this setup's animation ends.
		_wakeAnimThread();

		_fieldStateChanged();
	}

	public synchronized boolean playingGame() {
		return playingGame;
	}
	public synchronized boolean stepAnimating() {
		return eventBoard.anyStepAnimating();
	}

	public synchronized boolean canPlayGame() {
		return !playingGame && !isEdit;
	}

	/**
	 * Enters play mode from view mode; an already decided position ends play at once and reports
	 * the winner.
	 */
	public synchronized void playGame() {
		if(!canPlayGame())
			return;

		// Pending board animation is finished first, so the current board is the final position
		// being played from.
		eventBoard.skipAllBoardAnimation();
		_wakeAnimThread();

		playingGame = true;

		Board currentBoard = eventBoard.getCurrentBoard();
		if(currentBoard.getWinner() != Board.Player.NPLA) {
			playingGame = false;
			_fieldStateChanged();
			if(listener != null)
				listener.reportWinner(currentBoard.getWinner(),currentBoard.getWinMessage());
			return;
		}

		// An external side to move gets its thread started; a local side in setup either reuses a
		// setup already in the tree or gets the default one.
		if(_isExternal(currentBoard.getPlayer())) {
			_startExternalPla();
		}
		else if(currentBoard.isSetup()) {
			EventTree.TreeLoc currentLoc = eventBoard.currentLoc();
			EventTree.TreeLoc afterSetupPlaced = eventBoard.eventTree().afterSetupPlaced(currentLoc, true);
			if(afterSetupPlaced.node != currentLoc.node) {
				//Already a setup on the tree, so do it
				eventBoard.jumpTo(afterSetupPlaced);
				_wakeAnimThread();
			}
			else {
				//No setup on the tree yet, do default
				beginDefaultSetup(currentBoard.getPlayer());
			}
		}

		_fieldStateChanged();
	}

	/**
	 * Restarts the external player only when a game is running, none is thinking and the external
	 * side is to move.
	 */
	public synchronized void restartExternalPlaIfNecessary() {
		if(!playingGame) return;
		if(externalThinking) return;

		if(_isExternal(eventBoard.getCurrentBoard().getPlayer()))
			_startExternalPla();

		_fieldStateChanged();
	}

	/**
	 * An online game cannot be left from here.
	 */
	public synchronized boolean canStopPlayingGame() {
		return playingGame && !isEdit && !isOnline;
	}

	public synchronized void stopPlayingGame() {
		if(!canStopPlayingGame())
			return;

		// Stops the external job first, so its answer is dropped rather than applied after play
		// ends.
		_stopExternal();
		eventBoard.skipAllBoardAnimation();
		playingGame = false;
		// Returns the view to the last complete position before leaving play mode.
		eventBoard.jumpToPrevComplete();

		_wakeAnimThread();

		_fieldStateChanged();
	}

	/**
	 * A pass is possible only while playing or editing, with no winner, no external player
	 * thinking and, in play, a local side to move; the board's isPassLegal decides the rest.
	 */
	public synchronized boolean canPass() {
		if(!(playingGame || isEdit))
			return false;
		if(eventBoard.getCurrentBoard().getWinner() != Board.Player.NPLA)
			return false;
		if(externalThinking)
			return false;
		if(playingGame && _isExternal(eventBoard.getCurrentBoard().getPlayer()))
			return false;

		return eventBoard.getCurrentBoard().isPassLegal();
	}

	/**
	 * Runs the same checks as canPass in the same order and gives the first failing reason, or
	 * null when passing is allowed or when neither playing nor editing.
	 */
	public synchronized String cantPassReason() {
		if(playingGame || isEdit) {
			if(eventBoard.getCurrentBoard().getWinner() != Board.Player.NPLA)
				return "Can't make move - game is over";
			if(externalThinking)
				return "Can't make move - not your turn";
			if(playingGame && _isExternal(eventBoard.getCurrentBoard().getPlayer()))
				return "Can't make move - not your turn";
			if(!eventBoard.getCurrentBoard().isPassLegal())
				return eventBoard.getCurrentBoard().cantPassReason();
		}
		return null;
	}

	public synchronized boolean canChangePlayer() {
		return isEdit;
	}

	/**
	 * Only possible in edit mode, so the event is always added with animation off (!isEdit is
	 * false).
	 */
	public synchronized void changePlayer() {
		if(!canChangePlayer())
			return;

		eventBoard.skipAllBoardAnimation();
		_wakeAnimThread();

		Board currentBoard = eventBoard.getCurrentBoard();
		eventBoard.addAndAnimateEventFromCurrent(
			EventTree.Event.changePlayer(Board.Player.opp(currentBoard.getPlayer())),
			EventTree.Node.EDIT,
			!isEdit
		);
		_wakeAnimThread();

		_fieldStateChanged();
	}

	public synchronized void pass() {
		if(!canPass())
			return;

		eventBoard.skipAllBoardAnimation();
		_wakeAnimThread();
		_actuallyDoPass();
		_fieldStateChanged();
	}

	/**
	 * Ends the current turn without rechecking; callers check first or have just added the events
	 * the pass closes.
	 */
	private synchronized void _actuallyDoPass() {
		Board currentBoard = eventBoard.getCurrentBoard();

		// In setup, the pending placements are collapsed and a SETUP pass is added; when the next
		// side is local silver, its default setup starts at once, and otherwise the thread is only
		// woken.
		if(currentBoard.isSetup()) {
			Board.Player pla = currentBoard.getPlayer();
			eventBoard.collapseSetup();
			eventBoard.addAndAnimateEventFromCurrent(
				EventTree.Event.pass(pla),
				EventTree.Node.SETUP,
				!isEdit
			);
			Board.Player opp = Board.Player.opp(pla);
			if(!_isExternal(opp) && opp == Board.Player.SILV)
				beginDefaultSetup(opp);
			else {
				_wakeAnimThread();
			}
		}
		else {
			// Outside setup, a MOVE pass ends the turn made of the steps already added.
			eventBoard.addAndAnimateEventFromCurrent(
				EventTree.Event.pass(currentBoard.getPlayer()),
				EventTree.Node.MOVE,
				!isEdit
			);
			_wakeAnimThread();
		}
	}

	/**
	 * A null location means there is nowhere to go, and nothing changes; not synchronized itself,
	 * but only called from synchronized methods.
	 */
	private void skipAndAnimateTo(EventTree.TreeLoc loc) {
		if(loc != null) {
			eventBoard.skipAllBoardAnimation();
			eventBoard.animateTo(loc, !isEdit);
			_wakeAnimThread();
			_fieldStateChanged();
		}
	}

	/**
	 * During a game, a single step may be undone on the local side's own turn, while whole moves
	 * may be undone in any non-online game.
	 */
	public synchronized boolean canUndo() {
		if(playingGame) {
			Board b = eventBoard.getCurrentBoard();
			return (eventBoard.canUndoStep() && !externalThinking && !_isExternal(b.getPlayer())) ||
				(eventBoard.canUndoGameMove() && !isOnline);
		}
		else if(isEdit) {
			return eventBoard.canUndoEdit();
		}
		else {
			return eventBoard.canUndoViewMove();
		}
	}

	public synchronized void undo() {
		EventTree tree = eventBoard.eventTree();

		if(playingGame) {
			Board b = eventBoard.getCurrentBoard();
			// Single-step undo returns to the previous detailed event, and only on a local turn.
			if(eventBoard.canUndoStep() && !externalThinking && !_isExternal(b.getPlayer())) {
				skipAndAnimateTo(tree.prevDetailed());
			}
			else if(eventBoard.canUndoGameMove() && !isOnline) {
				// Whole-move undo stops the external player, since its answer would belong to a
				// position that is being left.
				_stopExternal();
				EventTree.TreeLoc loc = tree.prevTopLevel();
				// The top-level target is adjusted by afterSetupPlaced with false before animating
				// there.
				skipAndAnimateTo(tree.afterSetupPlaced(loc, false));
			}
		}
		else if(isEdit) {
			if(eventBoard.canUndoEdit())
				skipAndAnimateTo(tree.prevDetailed());
		}
		else {
			if(eventBoard.canUndoViewMove())
				skipAndAnimateTo(tree.prevTopLevel());
		}
	}

	public synchronized boolean canRedo() {
		if(playingGame)
			return eventBoard.canRedoGameMove();
		else if(isEdit)
			return eventBoard.canRedoEdit();
		else
			return eventBoard.canRedoViewMove();
	}

	public synchronized void redo() {
		EventTree tree = eventBoard.eventTree();

		// In a game, redo always steps a whole top-level move, and any external job is stopped
		// first.
		if(playingGame) {
			if(eventBoard.canRedoGameMove()) {
				_stopExternal();
				EventTree.TreeLoc loc = tree.nextTopLevel();
				skipAndAnimateTo(tree.afterSetupPlaced(loc,true));
				// After redo lands on a local setup, a default setup is begun when the tree's next
				// event is a setup for that player.
				if(eventBoard.getCurrentBoard().isSetup() && !_isExternal(eventBoard.getCurrentBoard().getPlayer())) {
					if(tree.nextIsSetupFor(eventBoard.currentLoc(), eventBoard.getCurrentBoard().getPlayer()))
						beginDefaultSetup(eventBoard.getCurrentBoard().getPlayer());
				}
			}
		}
		else if(isEdit) {
			if(eventBoard.canRedoEdit())
				skipAndAnimateTo(tree.nextDetailed());
		}
		else {
			if(eventBoard.canRedoViewMove())
				skipAndAnimateTo(tree.nextTopLevel());
		}
	}

	public synchronized boolean editing() {
		return !playingGame && isEdit;
	}

	public synchronized boolean canBeginEdit() {
		return !playingGame && !isEdit && !isOnline;
	}

	public synchronized boolean canEndEdit() {
		return !playingGame && isEdit;
	}

	public synchronized void setOnline(boolean b) {
		isOnline = b;
	}

	/**
	 * Editing cannot begin during a game or while online.
	 */
	public synchronized void beginEdit() {
		if(!canBeginEdit())
			return;
		isEdit = true;
		eventBoard.skipAllAnimation();
		_fieldStateChanged();
	}

	public synchronized void endEdit() {
		if(!canEndEdit())
			return;
		// Finishes all animation so editing ends on the settled position.
		eventBoard.skipAllAnimation();
		_fieldStateChanged();
		isEdit = false;
	}

	/**
	 * Off-board squares such as reserve pieces are judged by their own piece's owner, board
	 * squares by the current board; null gives false.
	 */
	private synchronized boolean _squareHasPla(AnimBoard.Square s, Board.Player pla) {
		if(s == null) return false;
		if(!s.isBoard) {
			if(s.piece.owner != pla)
				return false;
			return true;
		}
		return eventBoard.getCurrentBoard().getOwner(s.loc) == pla;
	}

	public synchronized void addEmptyBranchIfNotSetup() {
		// Outside setup, an empty MOVE event is added and the view jumps to it.
		if(!eventBoard.getCurrentBoard().isSetup()) {
			EventTree.TreeLoc loc = eventBoard.addEmptyEvent(EventTree.Node.MOVE);
			skipAndAnimateTo(loc);
		}
	}

	/**
	 * Any drag still in progress is put down first, then the press is ignored while an external
	 * player thinks.
	 */
	public synchronized void mousePressed(double spaceX, double spaceY) {
		eventBoard.clearDragMoveBias();

		AnimBoard.Piece draggedPiece = eventBoard.getDraggedPiece();
		if(draggedPiece != null) {
			//Put it down
			eventBoard.endDrag(1.0/3.0,spaceX,spaceY);
		}
		if(externalThinking)
			return;

		if(isEdit) {
			//Edit mode
			eventBoard.skipAllStepAnimation();
			// Edit mode lets any occupied square, on or off the board, start a drag.
			AnimBoard.Square s = eventBoard.getSquareIfOccupied(spaceX,spaceY);
			if(s == null)
				return;
			if(!s.isBoard) {
				//Block any animation for "real" to avoid making eventual drag calculation difficult
				eventBoard.skipAllAnimation();
				// Looked up again because skipping animation moves pieces to their final places.
				s = eventBoard.getSquareIfOccupied(spaceX,spaceY);
				if(s == null)
					return;
			}

			eventBoard.beginDrag(s.piece,spaceX,spaceY);
			_wakeAnimThread();
		}
		else {
			if(!playingGame) {
				//View mode
				if(canPlayGame()) {
					// In view mode, pressing a board square while a game could start asks the
					// listener for the play dialog.
					AnimBoard.Square s = eventBoard.getSquare(spaceX,spaceY);
					if(s != null && s.isBoard && listener != null) {
						listener.showPlayGameDialog();
					}
				}
			}
			else {
				//Play mode
				Board currentBoard = eventBoard.getCurrentBoard();

				// Presses on the external side's turn are ignored.
				if(_isExternal(currentBoard.getPlayer()))
					return;

				if(currentBoard.isSetup()) {
					eventBoard.skipAllStepAnimation();
					AnimBoard.Square s = eventBoard.getSquareIfOccupied(spaceX,spaceY);
					if(s == null)
						return;
					if(!s.isBoard) {
						//Block any animation for "real" to avoid making eventual drag calculation difficult
						eventBoard.skipAllAnimation();
						s = eventBoard.getSquareIfOccupied(spaceX, spaceY);
						if(s == null)
							return;
					}

					// In setup, only the side to move may drag its own pieces.
					if(_squareHasPla(s,currentBoard.getPlayer())) {
						eventBoard.beginDrag(s.piece,spaceX,spaceY);
						_wakeAnimThread();
					}
				}
				else {
					eventBoard.skipAllStepAnimation();

					//Check for winner
					if(playingGame) {
						// A decided game leaves play mode here and reports the winner instead of
						// starting a drag.
						if(currentBoard.getWinner() != Board.Player.NPLA) {
							playingGame = false;
							if(listener != null)
								listener.reportWinner(currentBoard.getWinner(),currentBoard.getWinMessage());
							return;
						}
						else {
							AnimBoard.Square s = eventBoard.getSquareIfOccupied(spaceX,spaceY);
							if(s != null && s.isBoard) {
								int loc = currentBoard.getLoc(s.boardX,s.boardY);
								// With MOVEMENT_DRAG_PP, a drag may also start on the player's
								// own piece or on a dominated piece, even with no legal single
								// step, since a multi-step or push/pull drag may still be legal.
								boolean anyStepLegal =
									(currentBoard.isAnyStepLegal(loc)) ||
									(prefs.movementControl == GamePreferences.MOVEMENT_DRAG_PP &&
										(currentBoard.isDominated(loc) || currentBoard.getOwner(loc) == currentBoard.getPlayer()));

								if(!anyStepLegal) {
									// Remembered so getHighlights can mark the square until
									// release.
									illegalDragSquare = s;
									String hint = currentBoard.getEveryStepIllegalHint(loc);
									if(hint != null && listener != null) {
										listener.reportMessage(hint);
									}
								}
								else {
									eventBoard.beginDrag(s.piece,spaceX,spaceY);
									_wakeAnimThread();
								}
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Decides whether a drag should switch to the piece found under the cursor: yes for a
	 * temporary piece, a piece of the side to move, a dominated piece, or any piece with a legal
	 * drag to dest; null gives no.
	 */
	private boolean shouldSwapToDuringDrag(AnimBoard.Piece existingPiece, AnimBoard.Square dest) {
		if(existingPiece == null) return false;
		Board currentBoard = eventBoard.getCurrentBoard();

		if(existingPiece.isTemp)
			return true;

		if(currentBoard.locOnBoard(existingPiece.src.loc) && existingPiece.owner == currentBoard.getPlayer())
			return true;
		if(currentBoard.locOnBoard(existingPiece.src.loc) && currentBoard.isDominated(existingPiece.src.loc))
			return true;

		if(eventBoard.getLegalDragMove(existingPiece.src,dest,existingPiece,isEdit,playingGame) != null)
			return true;

		return false;
	}

	public synchronized void mouseDragged(double spaceX, double spaceY) {
		// Woken on every drag event so the dragged piece is redrawn.
		_wakeAnimThread();

		// An external player thinking, view mode, or an external side's turn all cancel the drag.
		if(externalThinking) {
			eventBoard.endDrag();
			return;
		}

		if(isEdit) {
			eventBoard.continueDrag(spaceX,spaceY);
		}
		else {
			if(!playingGame) {
				eventBoard.endDrag();
				return;
			}
			else {
				if(_isExternal(eventBoard.getCurrentBoard().getPlayer())) {
					eventBoard.endDrag();
					return;
				}
				else {
					eventBoard.continueDrag(spaceX,spaceY);
				}
			}
		}

		//If game in play, track the square under the dragged piece and swap to another piece if appropriate
		if(playingGame && !isEdit && !eventBoard.getCurrentBoard().isSetup()) {
			AnimBoard.Piece piece = eventBoard.getDraggedPiece();
			if(piece != null) {
				AnimBoard.Square dest = eventBoard.getSquareOnBoard(piece.spaceX,piece.spaceY);
				// Outside the board the piece keeps no tentative square.
				if(dest == null) {
					piece.isTemp = false;
					return;
				}

				// Compares with the square the piece last tentatively covered, so a swap is
				// considered only when it enters a new square, and only under MOVEMENT_DRAG_PP.
				AnimBoard.Square curTempDest = piece.isTemp ? piece.tempDest : piece.dest;
				AnimBoard.Piece existingPieceToSwap = null;
				if(prefs.movementControl == GamePreferences.MOVEMENT_DRAG_PP &&
					curTempDest != dest)
				{
					existingPieceToSwap = eventBoard.pieceAtSquareIncludingTemp(dest);
				}

				piece.tempDest = dest;
				piece.isTemp = true;

				if(shouldSwapToDuringDrag(existingPieceToSwap,dest)) {
					eventBoard.endDrag();
					// Keeps the cursor's grip offset on the new piece: dragged piece at (2.0,
					// 3.0), cursor at (2.1, 3.2) and other piece at (3.0, 3.0) give (3.1, 3.2).
					eventBoard.beginDrag(existingPieceToSwap, existingPieceToSwap.spaceX - piece.spaceX + spaceX, existingPieceToSwap.spaceY - piece.spaceY + spaceY);
				}
			}
		}

	}

	public synchronized void mouseMoved(double spaceX, double spaceY) {

	}

	public synchronized void mouseReleased(double spaceX, double spaceY) {
		// Release always ends any illegal-press highlight.
		illegalDragSquare = null;
		AnimBoard.Piece piece = eventBoard.endDrag(1.0/3.0,spaceX,spaceY);
		_wakeAnimThread();

		// Nothing is applied while a step animates or an external player thinks; temporary pieces
		// are cleared on every early return.
		if(piece == null || eventBoard.anyStepAnimating() || externalThinking) { //Sanity check
			eventBoard.clearAllTempPieces();
			return;
		}

		Board currentBoard = eventBoard.getCurrentBoard();

		if(!isEdit && (!playingGame || currentBoard.getWinner() != Board.Player.NPLA || _isExternal(currentBoard.getPlayer()))) { //If we're not playing a game or its someone else's turn, do nothing
			eventBoard.clearAllTempPieces();
			return;
		}

		AnimBoard.Square src = piece.src;
		AnimBoard.Square dest;

		//if in edit mode, or in play mode and placing the setup, then "snap" to the square that the piece covers the most
		if(isEdit || currentBoard.isSetup())
			dest = eventBoard.getSquare(piece.spaceX,piece.spaceY);
		//if in play mode and not placing a setup, then "snap" to the square that the piece can legally go to
		else
			dest = eventBoard.getSquareOnBoard(piece.spaceX,piece.spaceY);

		// A piece being dragged always has a source square.
		assert(src != null);

		// A drop back on the source square changes nothing.
		if(src == dest) {
			eventBoard.clearAllTempPieces();
			return;
		}

		//Save this in case we need to animate it
		piece.tempDest = dest;
		piece.isTemp = true;

		// A null result means the drop is illegal; in the move phase an empty list also adds
		// nothing (see below).
		ArrayList<Integer> move = eventBoard.getLegalDragMove(src,dest,null,isEdit,playingGame);

		eventBoard.clearAllTempPieces();

		if(move != null) {
			// The event kind follows the mode: EDIT in edit mode, else SETUP during setup, else
			// MOVE.
			int nodeType = isEdit ? EventTree.Node.EDIT : (currentBoard.isSetup() ? EventTree.Node.SETUP : EventTree.Node.MOVE);
			boolean destExistsAndIsBoard = dest != null && dest.isBoard;

			if(isEdit || currentBoard.isSetup()) {
				// Board to off-board removes the piece, board to board swaps the two squares, and
				// off-board to an empty board square places a piece, animated from the dragged
				// piece.
				if(src.isBoard && !destExistsAndIsBoard) {
					eventBoard.addAndAnimateEventFromCurrent(
						EventTree.Event.remove(
							src.loc,
							currentBoard.getOwner(src.loc),
							currentBoard.getPiece(src.loc)
						),
						nodeType,
						!isEdit
					);
					_fieldStateChanged();
				}
				else if(src.isBoard && destExistsAndIsBoard) {
					//Make move
					eventBoard.addAndAnimateEventFromCurrent(EventTree.Event.swap(src.loc,dest.loc),nodeType,!isEdit);
					_fieldStateChanged();
				}
				else if(!src.isBoard && destExistsAndIsBoard && dest.piece == null) {
					EventTree.TreeLoc loc = eventBoard.addEventFromCurrent(
						EventTree.Event.place(
							dest.loc,
							piece.owner,
							piece.piece
						),
						nodeType
					);
					eventBoard.animateTo(loc,false,piece,!isEdit);
					_fieldStateChanged();
				}
			}
			else {
				if(move.size() != 0 && src.isBoard && destExistsAndIsBoard) {
					//Make move
					currentBoard = currentBoard.clone();
					ArrayList<EventTree.Event> eventGroup = new ArrayList<EventTree.Event>();
					for(int i = 0; i < move.size(); i++) {
						int step = move.get(i);
						int srcLoc = currentBoard.getSrc(step);
						int destLoc = currentBoard.getDest(step);
						EventTree.Event event =
							EventTree.Event.step(
								srcLoc,
								destLoc,
								currentBoard.getOwner(srcLoc),
								currentBoard.getPiece(srcLoc)
							);
						currentBoard = event.apply(currentBoard);
						currentBoard.resolveCaps();
						eventGroup.add(event);
					}
					// The steps go in as one group and are animated together.
					EventTree.TreeLoc loc = eventBoard.addEventGroupFromCurrent(eventGroup,nodeType);
					eventBoard.animateTo(loc, true, null, !isEdit);
					_fieldStateChanged();
				}
			}
		}
	}

	/**
	 * Flags that a step-completion check is due and wakes a waiting animation thread; with no
	 * thread, the request is kept for the next one.
	 */
	private synchronized void _wakeAnimThread() {
		if(athread != null)
			athread.stepNotDone = true;
		else
			stepNotDoneOnNextAThread = true;
		notifyAll();
	}
	/**
	 * Runs on the animation thread once step animation has settled: a winner ends play and is
	 * reported, otherwise an external side to move gets its player started.
	 */
	private synchronized void _stepAnimationDone() {
		Board currentBoard = eventBoard.getCurrentBoard();
		if(playingGame && currentBoard.getWinner() != Board.Player.NPLA) {
			playingGame = false;
			_fieldStateChanged();
			if(listener != null)
				listener.reportWinner(currentBoard.getWinner(),currentBoard.getWinMessage());
		}
		else if(playingGame && _isExternal(currentBoard.getPlayer())) {
			_startExternalPla();
			_fieldStateChanged();
		}
	}

	public String getFullMovesString() {
		return eventBoard.getFullMovesString();
	}
	public String getFullWholeMovesString() {
		return eventBoard.getFullWholeMovesString();
	}
	public String getCurrentMovesString() {
		return eventBoard.getCurrentMovesString();
	}

	/**
	 * Starts only while playing, with no winner, at the tree's current head and with no job
	 * running; viewing an old position never triggers thinking.
	 */
	private synchronized void _startExternalPla() {
		assert(_isExternal(eventBoard.getCurrentBoard().getPlayer()));
		if(externalThinking) return; //If we're thinking already then don't start
		if(!playingGame) return; //If we're not playing then don't start
		if(eventBoard.getCurrentBoard().getWinner() != Board.Player.NPLA) return; //If someone has won already then don't start
		if(!eventBoard.eventTree().isCurrentHead()) return; //Don't start playing if we've moved off head to look at an old position
		// A new id makes any older worker's answer stale.
		externalJobId++;

		externalThinking = true;

		String movesString = eventBoard._getMovesString(eventBoard.currentLoc());
		ExternalPlayer pla = (eventBoard.getCurrentBoard().getPlayer() == Board.Player.GOLD ? goldPla : silvPla);
		// The thread starts while this lock is held, but its result handling waits for the lock,
		// so it cannot apply a move before this method returns.
		ExternalPlaThread thread = new ExternalPlaThread(this,pla,externalJobId,movesString);
		thread.start();
	}

	/**
	 * Bumping the id invalidates the running worker; both players are told to stop, whichever one
	 * was thinking.
	 */
	private synchronized void _stopExternal() {
		if(!externalThinking)
			return;

		externalJobId++;
		externalThinking = false;

		goldPla.stop();
		silvPla.stop();
	}

	/**
	 * Public entry for a local move string; refused while an external side is to move or thinking,
	 * while the worker calls _makeMove directly after clearing externalThinking.
	 */
	public synchronized boolean makeMove(String moveStr) {
		if(_isExternal(eventBoard.getCurrentBoard().getPlayer()) || externalThinking)
			return false;
		return _makeMove(moveStr);
	}
	/**
	 * Returns false unless a game is running, there is no winner, edit mode is off and the string
	 * is legal for the current phase.
	 */
	private synchronized boolean _makeMove(String moveStr) {
		if(isEdit)
			return false;

		Board currentBoard = eventBoard.getCurrentBoard();
		if(!playingGame || currentBoard.getWinner() != Board.Player.NPLA)
			return false;

		if(currentBoard.isSetup()) {
			if(!currentBoard.isPlacementsStrLegal(moveStr))
				return false;

			Board.Placements p = currentBoard.getPlacementsOfStr(moveStr);
			// A setup string becomes one SETUP event, and the pass that follows ends that side's
			// setup.
			eventBoard.addAndAnimateEventFromCurrent(
				EventTree.Event.setup(
					currentBoard.getPlayer(),
					p.placementLocs,
					p.placementPlas,
					p.placementPieces
				),
				EventTree.Node.SETUP,
				!isEdit
			);

			_actuallyDoPass();

		}
		else {
			if(!currentBoard.isMoveStrLegal(moveStr))
				return false;

			ArrayList<Integer> move = currentBoard.getMoveOfStr(moveStr,false);

			// Each step is added as its own MOVE event from the board left by the previous one, so
			// owner and piece are read after earlier steps; the pass ends the turn.
			for(int i = 0; i < move.size(); i++) {
				int step = move.get(i);
				int srcLoc = eventBoard.getCurrentBoard().getSrc(step);
				int destLoc = eventBoard.getCurrentBoard().getDest(step);
				eventBoard.addAndAnimateEventFromCurrent(
					EventTree.Event.step(
						srcLoc,
						destLoc,
						eventBoard.getCurrentBoard().getOwner(srcLoc),
						eventBoard.getCurrentBoard().getPiece(srcLoc)
					),
					EventTree.Node.MOVE,
					!isEdit
				);
			}

			_actuallyDoPass();
		}

		return true;
	}

	@Override
	public synchronized void playSound(int sound) {
		if(listener != null)
			listener.playSound(sound);
	}

	/**
	 * Appends the end-of-setup pass at the active head without moving the current view; after
	 * gold's pass, a pass for silver is appended as well.
	 */
	public synchronized void queueEndSetup() {
		EventTree.TreeLoc loc = eventBoard.eventTree().activeHead();
		Board.Player pla = eventBoard.getActiveHeadBoard().getPlayer();
		loc = eventBoard.addEvent(
			EventTree.Event.pass(pla),
			EventTree.Node.SETUP,
			loc);
		if(pla == Board.Player.GOLD) {
			eventBoard.addEvent(
				EventTree.Event.pass(Board.Player.opp(pla)),
				EventTree.Node.SETUP,
				loc);
		}
		_fieldStateChanged();
	}

	/**
	 * Appends a MOVE pass for the active head's side to move, leaving the current view where it
	 * is.
	 */
	public synchronized void queuePass() {
		EventTree.TreeLoc loc = eventBoard.eventTree().activeHead();
		Board.Player pla = eventBoard.getActiveHeadBoard().getPlayer();
		eventBoard.addEvent(
			EventTree.Event.pass(pla),
			EventTree.Node.MOVE,
			loc);
		_fieldStateChanged();
	}

	/**
	 * Always returns true; a setup string is parsed without a legality check (only asserted
	 * non-null), and a move is split into steps.
	 */
	public synchronized boolean queueMove(String moveStr) {
		EventTree.TreeLoc loc = eventBoard.eventTree().activeHead();
		Board b = eventBoard.getActiveHeadBoard();
		if(b.isSetup()) {
			Board.Placements p = b.getPlacementsOfStr(moveStr);
			assert(p != null);
			eventBoard.addEvent(
				EventTree.Event.setup(
					b.getPlayer(),
					p.placementLocs,
					p.placementPlas,
					p.placementPieces
				),
				EventTree.Node.SETUP,
				loc);
		}
		else {
			ArrayList<Integer> move = b.getMoveOfStr(moveStr,true);
			for(int i = 0; i < move.size(); i++) {
				int step = move.get(i);
				// Each step reads the active head's board after the previous step was appended
				// there.
				int srcLoc = eventBoard.getActiveHeadBoard().getSrc(step);
				int destLoc = eventBoard.getActiveHeadBoard().getDest(step);
				eventBoard.addEvent(
					EventTree.Event.step(
						srcLoc,
						destLoc,
						eventBoard.getActiveHeadBoard().getOwner(srcLoc),
						eventBoard.getActiveHeadBoard().getPiece(srcLoc)
					),
					EventTree.Node.MOVE,
					eventBoard.eventTree().activeHead()
				);
			}
		}
		_fieldStateChanged();
		return true;
	}

	/**
	 * Appends an EDIT event that sets the whole board at the active head.
	 */
	public synchronized void queueSetBoard(Board b) {
		EventTree.TreeLoc loc = eventBoard.eventTree().activeHead();
		eventBoard.addEvent(
			EventTree.Event.setBoard(b),
			EventTree.Node.EDIT,
			loc);
		_fieldStateChanged();
	}

	public synchronized EventTree.TreeLoc getActiveHeadLoc() {
		return eventBoard.eventTree().activeHead();
	}

	/**
	 * Animate to end of the queued moves, animating all board movements.
	 */
	public synchronized void animateToEnd() {
		eventBoard.skipAllStepAnimation();
		eventBoard.animateTo(eventBoard.eventTree().activeHead(),!isEdit);
		_wakeAnimThread();
	}

	/**
	 * Jump to end of the queued moves, doing no board animation.
	 */
	public synchronized void skipToEnd() {
		eventBoard.skipAllStepAnimation();
		eventBoard.jumpTo(eventBoard.eventTree().activeHead());
		_wakeAnimThread();
		_fieldStateChanged();
	}

	/**
	 * Animate to a given move in the queued moves, animating all board movements.
	 */
	public synchronized void animateTo(EventTree.TreeLoc loc) {
		eventBoard.skipAllStepAnimation();
		eventBoard.animateTo(loc, !isEdit);
		_wakeAnimThread();
	}

	/**
	 * Jump to a given move in the queued moves, doing no board animation.
	 */
	public synchronized void skipTo(EventTree.TreeLoc loc) {
		eventBoard.skipAllStepAnimation();
		eventBoard.jumpTo(loc);
		_wakeAnimThread();
		_fieldStateChanged();
	}

	//----------------------------------------------------------------------------
	// INNER THREAD CLASSES
	//----------------------------------------------------------------------------

	protected static class ExternalPlaThread extends Thread {
		private final ArimaaField field;
		private final ExternalPlayer pla;
		private final int jobId;
		private final ArrayList<String> moves;

		public ExternalPlaThread(ArimaaField field, ExternalPlayer pla, int jobId, String movesString) {
			this.field = field;
			this.pla = pla;
			this.jobId = jobId;
			// The move list is built on the starting thread, from the moves string of the position
			// being searched.
			this.moves = EventBoard.getMoveListFromMovesString(movesString);
		}

		@Override
		public void run() {
			// Blocks without holding the field lock, so input, animation and _stopExternal can run
			// meanwhile.
			OrError<String> result = pla.waitForMove(moves);

			// A failed or empty answer clears the thinking flag only if this job is still current;
			// only an error is reported.
			if(result.isError() || result.getOk() == null) {
				synchronized(field) {
					// The search ended without a move, so this job no longer holds the thinking flag.
					if(field.externalJobId == jobId)
						field.externalThinking = false;
					if(result.isError() && field.listener != null)
						field.listener.reportMessage("Error receiving move: " + result.getError());
				}
				return;
			}

			String moveStr = result.getOk();

			// A multi-line reply uses its second line, otherwise the whole reply: "a\nb\nc" gives
			// "b".
			String[] bits = moveStr.split("\n");
			if(bits.length > 1)
				moveStr = bits[1];
			else
				moveStr = bits[0];

			synchronized(field) {
				// A stopped or replaced job drops its answer.
				if(field.externalJobId != jobId)
					return;
				if(!field.externalThinking)
					return;

				// Cleared before applying the move because the pass may begin a default setup,
				// which asserts that no external player is thinking.
				field.externalThinking = false;
				boolean success = field._makeMove(moveStr);
				// An illegal move is reported only while the game is still running.
				if(!success && field.playingGame) {
					if(field.listener != null)
						field.listener.reportMessage("Error, other player tried to make illegal move: " + moveStr);
				}
				if(success && field.listener != null)
					field.listener.fieldStateChanged();
			}
		}
	}

	/**
	 * Drives board animation and detects when step animation finishes, taking turns with other
	 * threads on the field's monitor.
	 */
	protected static class AnimationThread extends Thread {
		final ArimaaField field;
		/**
		 * Set by stopThreads; also checked before taking the lock so a killed thread can leave
		 * without waiting for it.
		 */
		boolean killed = false;

		/**
		 * Set by _wakeAnimThread to ask for a step-completion check even if no step animation was
		 * seen.
		 */
		boolean stepNotDone = false;

		public AnimationThread(ArimaaField field) {
			this.field = field;
		}

		@Override
		public void run() {
			while(true) {
				if(killed)
					return;
				//Synchronize on this field and update board animation
				synchronized(field) {
					// Leaves if killed or if stopThreads has replaced this thread, since athread
					// no longer points here.
					if(killed || field.athread != this)
						return;

					if(field.eventBoard.anyAnimating()) {
						// Recorded before animate so the change from animating to idle can be
						// detected.
						boolean stepAnimating = field.eventBoard.anyStepAnimating();
						field.eventBoard.animate();
						if(field.listener != null) {
							if(field.eventBoard.boardChangedAfterAnimate())
								field.listener.fieldStateChanged();
							else
								field.listener.fieldAnimated();
						}

						// Step completion fires once when a wake request was pending or step
						// animation just ended, and no step animation remains.
						if((stepNotDone || stepAnimating) && !field.eventBoard.anyStepAnimating()) {
							stepNotDone = false;
							field._stepAnimationDone();
						}
					}

					else {
						try {
							// Waits, releasing the lock, until _wakeAnimThread or stopThreads
							// calls notifyAll.
							field.wait();
						}
						catch (InterruptedException e) {
						}
					}

					if(killed)
						return;
				}

				//Now sleep at least 16 ms
				//Outside of the synchronized block to be lenient - give
				//other threads/the AWT thread a chance to act
				try {
					// At 16 ms per pass the loop runs at most about 62 times per second.
					Thread.sleep(16);
				}
				catch (InterruptedException e) {
				}
			}
		}

	}

}
