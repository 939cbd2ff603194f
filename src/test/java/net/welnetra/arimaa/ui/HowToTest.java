/*
 * Checks HowToActivity's slides and the field's animation of a board reset. The first test redoes
 * through every slide, keeping each text and board, checks the line-up, a push and a trap capture,
 * then undo, the sound toggle and quit. The second animates a queued reset and step.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.EventBoard;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.players.LocalPlayer;
import net.welnetra.arimaa.utils.Preferences;

@RunWith(RobolectricTestRunner.class)
public class HowToTest {
	/**
	 * Turns a name such as c5 into column 2 and row 4, then returns the owner's piece letter,
	 * upper case for gold as the checks show, or a dot when empty.
	 */
	private static String at(Board b, String square) {
		int loc = b.getLoc(square.charAt(0) - 'a', square.charAt(1) - '1');
		return b.getOwner(loc) == Board.Player.NPLA ? "." : "" + Board.getPieceChar(b.getOwner(loc), b.getPiece(loc));
	}

	@Test
	public void slidesStepForwardAndBackWithTheBoard() {
		HowToActivity a = Robolectric.setupActivity(HowToActivity.class);
		waitFor(() -> true);
		assertEquals("How to Play Arimaa", text(a, R.id.rulesBox));
		assertFalse(a.findViewById(R.id.undoRulesButton).isEnabled());

		ArrayList<String> texts = new ArrayList<String>();
		ArrayList<Board> boards = new ArrayList<Board>();
		while(a.findViewById(R.id.redoRulesButton).isEnabled()) {
			click(a, R.id.redoRulesButton);
			texts.add(text(a, R.id.rulesBox));
			// Each board is cloned so the copy keeps that slide's position.
			boards.add(field(a).getBoard().clone());
		}
		assertEquals("That's it!", texts.get(texts.size() - 1));
		// The line-up: an elephant first, then the camel beside it.
		assertTrue(texts.get(1).endsWith("Elephant,"));
		assertEquals("E", at(boards.get(1), "b5"));
		assertEquals("M", at(boards.get(2), "c5"));
		// A push: the elephant on c5 pushes the cat on d5 east.
		int push = texts.indexOf("Stronger pieces can push weaker opposing pieces.");
		assertEquals("E", at(boards.get(push), "c5"));
		assertEquals("c", at(boards.get(push + 1), "e5"));
		assertEquals("E", at(boards.get(push + 1), "d5"));
		// A capture: the rabbit that steps onto the unguarded trap c6 is gone.
		int trap = texts.indexOf("If a piece steps on a trap square with no friendly adjacent pieces, it gets captured.");
		assertEquals("R", at(boards.get(trap), "c5"));
		assertEquals(".", at(boards.get(trap + 1), "c6"));
		assertEquals(".", at(boards.get(trap + 1), "c5"));

		// The loop ends only once redo is disabled, at the last slide; one undo shows the previous
		// slide's text and enables redo again.
		assertFalse(a.findViewById(R.id.redoRulesButton).isEnabled());
		click(a, R.id.undoRulesButton);
		assertEquals(texts.get(texts.size() - 2), text(a, R.id.rulesBox));
		assertTrue(a.findViewById(R.id.redoRulesButton).isEnabled());

		click(a, R.id.soundToggleButton);
		// The toggle stores playSound as false in the shared preferences.
		assertFalse(Preferences.Shared.getBoolean(a, "playSound", true));
		click(a, R.id.quitButton);
		assertTrue(a.isFinishing());
	}

	/** A slide's board reset that both removes and places pieces, followed by a step. */
	@Test
	public void aBoardResetThenAStepAnimateInOrder() {
		GamePreferences prefs = new GamePreferences();
		prefs.animSpeedFactor = AnimBoard.ANIM_SPEEDS[PreferencesActivity.ANIM_NORMAL];
		EventBoard board = new EventBoard(ArimaaView.createSquares(), ArimaaView.createPieces(), new Board(), prefs);
		ArimaaField field = new ArimaaField(board, new LocalPlayer("Gold"), new LocalPlayer("Silver"), prefs);
		field.startThreads();
		// The elephant on b5 is placed and gold's setup ended before the reset is queued.
		field.queueMove("Eb5");
		field.queueEndSetup();
		field.skipToEnd();
		Board reset = new Board();
		reset.makePlacements(reset.getPlacementsOfStr("Rd4"));
		reset.pass();
		reset.makePlacements(reset.getPlacementsOfStr("rh8"));
		reset.pass();
		field.queueSetBoard(reset);
		field.queueMove("Rd4n");
		// Animating to the head plays the reset, which clears b5 and places both rabbits, and then
		// the rabbit's step from d4 to d5, in that order.
		field.animateTo(field.getActiveHeadLoc());
		waitFor(() -> !field.stepAnimating() && at(field.getAnimatingBoard(), "d5").equals("R"));
		assertEquals(".", at(field.getAnimatingBoard(), "b5"));
		assertEquals("r", at(field.getAnimatingBoard(), "h8"));
		field.stopThreads();
	}
}
