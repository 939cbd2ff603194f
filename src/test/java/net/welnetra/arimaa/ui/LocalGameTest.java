package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.welnetra.arimaa.R;

@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
	@Test
	public void newGameSetsUpPassesAndMoves() {
		NewGameActivity ng = Robolectric.setupActivity(NewGameActivity.class);
		click(ng, R.id.setPlayersOkButton);
		Intent started = shadowOf(ng).getNextStartedActivity();
		assertTrue(ng.isFinishing());
		GameActivity a = startGame(started);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Setup"));
		assertTrue(moves(a).startsWith("1g Ra1 Rb1 Rc1 Dd1 De1"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Setup"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		drag(a, "e2", "e3");
		waitFor(() -> text(a, R.id.player2StepsLeftLabel).equals("3"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Silver's Turn"));
		assertTrue(moves(a), moves(a).contains("2g Ee2n pass"));
	}
}
