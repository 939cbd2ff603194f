/*
 * Drives GameActivity through the Screens helpers against BotSharp: facing a local gold player the
 * computer must set up and answer a legal move, and two computers must keep playing until paused.
 */
package net.welnetra.arimaa.ui;

import static net.welnetra.arimaa.ui.Screens.*;
import static org.junit.Assert.*;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.GameIO;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.players.BotSharp;
import net.welnetra.arimaa.core.players.LocalPlayer;

@RunWith(RobolectricTestRunner.class)
public class ComputerGameTest {
	@Test
	public void computerSetsUpAndAnswersALegalMove() throws Exception {
		GameActivity a = startGame(new LocalPlayer("Gold"), new BotSharp(3), null);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Setup"));
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.toMoveLabel).equals("Gold's Turn"));
		// Passing gold's setup hands the turn to the computer, whose silver setup, opening with
		// ra7 hb7, is in the record before gold's turn shows.
		assertTrue(moves(a).contains("1s ra7 hb7"));
		drag(a, "e2", "e3");
		click(a, R.id.passButton);
		waitFor(() -> text(a, R.id.turnLabel).equals("3g"));
		String record = moves(a);
		// The computer's move is legal: the record, read by the project's own reader, has it.
		GameIO.readGame(ArimaaView.createSquares(), ArimaaView.createPieces(), record, new GamePreferences());
		// A line starting with 2s and a letter is the computer's reply to gold's e2 to e3 step.
		assertTrue(record, record.matches("(?s).*\n2s [a-zA-Z].*"));
	}

	@Test
	public void computerAgainstComputerPlaysOn() {
		GameActivity a = startGame(new BotSharp(0), new BotSharp(10), null);
		waitFor(() -> text(a, R.id.turnLabel).equals("4g"));
		// Paused, the computers stop, so they play no sounds into the next test's game.
		click(a, R.id.pauseButton);
		waitFor(() -> !field(a).playingGame());
	}
}
