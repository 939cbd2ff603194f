/*
 * Exercises GameActivity in a local two-player game. The buttonSwitcher flipper shows child 0 in
 * play, 1 while viewing and 2 while editing. Undo and redo step through a paused record, resuming
 * from an earlier turn drops later moves, edits have their own undo, and set players makes silver
 * the computer.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.players.LocalPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameModesTest {
	/** A local game in which each side has made one move; gold is to move on turn 3. */
	private static GameActivity gameAfterTwoMoves() {
		GameActivity a = startGame(new LocalPlayer("Gold"), new LocalPlayer("Silver"), null);
		// Passing at setup keeps the placement already shown, so each side sets up without any
		// drags.
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Setup"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		drag(a, "e2", "e3");
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Turn"));
		drag(a, "d7", "d6");
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.turnLabel).equals("3g"));
		return a;
	}

	private static int shownButtons(GameActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.buttonSwitcher)).getDisplayedChild();
	}

	@Test
	public void pauseViewAndResume() {
		GameActivity a = gameAfterTwoMoves();
		click(a, R.id.pauseButton);
		assertEquals("Viewing Game", text(a, R.id.toMoveLabel));
		assertEquals(1, shownButtons(a));
		click(a, R.id.undoViewButton);
		// The label shows the viewed turn before the slash and the latest after it, so one undo
		// goes from 3g to 2s/3g.
		waitFor(() -> text(a, R.id.turnLabel).equals("2s/3g"));
		click(a, R.id.undoViewButton);
		waitFor(() -> text(a, R.id.turnLabel).equals("2g/3g"));
		click(a, R.id.redoViewButton);
		waitFor(() -> text(a, R.id.turnLabel).equals("2s/3g"));

		// Touching the board while viewing offers to play on from here.
		touch((ArimaaView) a.findViewById(R.id.arimaaView1), MotionEvent.ACTION_DOWN, "a1");
		waitFor(() -> true);
		assertEquals("Forget subsequent moves and play again from here?", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Viewing Game", text(a, R.id.toMoveLabel));

		click(a, R.id.resumeButton);
		assertEquals("Forget subsequent moves and play again from here?", message());
		// Accepting forgets silver's ed7s step, so silver is to move again, redo is disabled and
		// the record no longer holds it.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Turn"));
		assertEquals(0, shownButtons(a));
		assertFalse(a.findViewById(R.id.redoMoveButton).isEnabled());
		assertFalse(moves(a).contains("ed7s"));
	}

	@Test
	public void editMovesSwapsAndChangesPlayer() {
		GameActivity a = gameAfterTwoMoves();
		menu(a, R.id.menuEdit);
		assertEquals("Editing Game", text(a, R.id.toMoveLabel));
		assertEquals(2, shownButtons(a));
		assertTrue(a.everTriedEdit());
		drag(a, "a1", "a5");
		// In edit mode the piece on the checked square changes by drags alone: first the rabbit
		// from a1, then the elephant after the drag onto e3.
		waitFor(() -> field(a).getBoard().getPiece(32) == Board.Piece.RAB);
		drag(a, "a5", "e3");
		waitFor(() -> field(a).getBoard().getPiece(32) == Board.Piece.ELE);
		click(a, R.id.changePlayerButton);
		waitFor(() -> field(a).getBoard().getPlayer() == Board.Player.SILV);
		// Edit undo goes back one edit at a time, the player change first and then the drag; redo
		// puts the drag back.
		click(a, R.id.undoEditButton);
		waitFor(() -> field(a).getBoard().getPlayer() == Board.Player.GOLD);
		click(a, R.id.undoEditButton);
		waitFor(() -> field(a).getBoard().getPiece(32) == Board.Piece.RAB);
		click(a, R.id.redoEditButton);
		waitFor(() -> field(a).getBoard().getPiece(32) == Board.Piece.ELE);
		// Ending the edit leaves the game paused, since the menu edit stopped play.
		click(a, R.id.stopEditButton);
		assertEquals("Viewing Game", text(a, R.id.toMoveLabel));
	}

	@Test
	public void setPlayersFromTheMenuAndTheMovesDialog() {
		GameActivity a = startGame(new LocalPlayer("Gold"), new LocalPlayer("Silver"), null);
		menu(a, R.id.menuSetPlayers);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.silvAIButton).performClick();
		dialog.findViewById(R.id.setPlayersOkButton).performClick();
		waitFor(() -> true);
		assertEquals("Computer (L0)", text(a, R.id.player1Label));
		assertEquals("Gold's Setup", text(a, R.id.toMoveLabel));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		String record = moves(a);
		// Gold's passed setup is written as its placement, and the computer's silver setup follows
		// on the next line.
		assertTrue(record, record.startsWith("1g Ra1 Rb1 Rc1 Dd1 De1 Rf1 Rg1 Rh1 Ra2 Hb2 Cc2 Md2 Ee2 Cf2 Hg2 Rh2 \n1s "));
	}
}
