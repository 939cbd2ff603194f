/*
 * Drives local games through the screens as a user would. Each test starts the game screen and
 * waits on the label for the side to move. It then drags pieces and presses buttons, and checks
 * the move record, dialogs and toasts. The Screens helpers run the UI thread's posts between these
 * steps.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.welnetra.arimaa.R;

@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
	@Test
	public void newGameSetsUpPassesAndMoves() {
		// The OK button starts the game screen and finishes the new-game screen; the intent it
		// started is handed to startGame, so the game opens with whatever extras NewGameActivity
		// chose.
		NewGameActivity ng = Robolectric.setupActivity(NewGameActivity.class);
		click(ng, R.id.setPlayersOkButton);
		Intent started = shadowOf(ng).getNextStartedActivity();
		assertTrue(ng.isFinishing());
		GameActivity a = startGame(started);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Setup"));
		// Gold's default setup is on the board before any input, and pressing pass accepts it as
		// the first move.
		assertTrue(moves(a).startsWith("1g Ra1 Rb1 Rc1 Dd1 De1"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Setup"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		drag(a, "e2", "e3");
		// Gold's remaining steps show in player2StepsLeftLabel: one step out of four leaves 3.
		waitFor(() -> text(a, R.id.player2StepsLeftLabel).equals("3"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Turn"));
		// The record is passed as the assertion's message, so a failure prints it; the step from
		// e2 to e3 appears as Ee2n.
		assertTrue(moves(a), moves(a).contains("2g Ee2n pass"));
	}

	/** Gold's rabbit on b6 is two steps from goal; the cat on d3 is beside the empty trap c3. */
	static final String NEAR_GOAL = "1g Rb6 Ea1 Cd3\n1s rh7 eh8\n";

	@Test
	public void rabbitReachingGoalWinsWithTheWinDialog() {
		GameActivity a = startGame(null, null, NEAR_GOAL);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		drag(a, "b6", "b7");
		waitFor(() -> text(a, R.id.player2StepsLeftLabel).equals("3"));
		// A press that the system cancels ends without a click and stops the hold's repeats.
		android.view.View undo = a.findViewById(R.id.undoMoveButton);
		undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		// Two seconds of main-looper time would run any repeat that the hold had posted; the step
		// count still at 3 shows that no undo ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> true);
		assertFalse(undo.isPressed());
		assertEquals("3", text(a, R.id.player2StepsLeftLabel));
		click(a, R.id.undoMoveButton);
		waitFor(() -> text(a, R.id.player2StepsLeftLabel).equals("4"));
		click(a, R.id.redoMoveButton);
		// Redo turning disabled means the undone step is back and nothing is left to redo.
		waitFor(() -> !a.findViewById(R.id.redoMoveButton).isEnabled());
		drag(a, "b6", "b7");
		// Two steps take the rabbit from b6 to b8, and passing ends the turn, which ends the game.
		drag(a, "b7", "b8");
		click(a, R.id.passButton);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Gold wins by goal!", message());
		assertFalse(field(a).playingGame());
	}

	@Test
	public void passWithoutAMoveIsRefusedWithItsReason() {
		GameActivity a = startGame(null, null, NEAR_GOAL);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		assertFalse(a.findViewById(R.id.passButton).isEnabled());
		// The button is disabled, so the handler is called directly to reach the refusal and its
		// toast.
		a.passButton();
		waitFor(() -> true);
		assertEquals("Can't make move - did not change board position", ShadowToast.getTextOfLatestToast());
	}
}
