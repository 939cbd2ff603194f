/*
 * Reads and writes game records through GameIO and ArimaaIO, and checks Board's rules on small
 * hand-built positions. Broken records must throw StringException with their reason, and the rule
 * tests cover pushes, traps, freezing, immobilization, the unchanged-position rule, forced moves
 * and edit flags in the event tree.
 */
package net.welnetra.arimaa.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.EventBoard;
import net.welnetra.arimaa.core.board.EventTree;
import net.welnetra.arimaa.core.board.GameIO;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.board.Pair;
import net.welnetra.arimaa.core.board.StringException;
import net.welnetra.arimaa.core.players.BotSharp;

/** Game records as GameActivity reads and LoadGameActivity writes them, and the board's rules. */
@RunWith(RobolectricTestRunner.class)
public class GameRecordTest {
	private static EventBoard read(String record) throws StringException {
		return GameIO.readGame(ArimaaView.createSquares(), ArimaaView.createPieces(), GameIO.stripComments(record), new GamePreferences());
	}

	/** The position after the setups and the steps given, with the turn still open. */
	private static Board position(String gold, String silver, String steps) {
		Board b = new Board();
		b.makePlacements(b.getPlacementsOfStr(gold));
		b.pass();
		b.makePlacements(b.getPlacementsOfStr(silver));
		b.pass();
		for(int step : b.getMoveOfStr(steps, true))
			b.step(step);
		return b;
	}

	@Test
	public void recordIsReadWithItsPlayersAndWrittenBack() throws Exception {
		// The trailing # comment is stripped before reading; 2g's two north steps put the elephant
		// on a4, and silver is to move.
		String record = "#GOLDPLAYER NAME Ann\n#SILVERPLAYER AI 4\n1g Ra1 Ea2\n1s rh8 eh7 # comment\n2g Ea2n Ea3n\n";
		EventBoard board = read(record);
		Board head = board.getActiveHeadBoard();
		int a4 = head.getLoc(0, 3);
		assertEquals(Board.Piece.ELE, head.getPiece(a4));
		assertEquals(Board.Player.SILV, head.getPlayer());

		ArimaaIO.Players players = ArimaaIO.parseGameRecordPlayers(record);
		assertEquals("Ann", players.goldPla.getName());
		assertEquals(4, ((BotSharp) players.silvPla).getDifficulty());
		assertFalse(ArimaaIO.hasFinishedTag(record));
		// A record counts as finished only once it holds the #GAMEFINISHED tag.
		assertTrue(ArimaaIO.hasFinishedTag(record + "#GAMEFINISHED\n"));

		ArimaaField field = new ArimaaField(board, players.goldPla, players.silvPla, new GamePreferences());
		field.skipToEnd();
		String written = ArimaaIO.writeGameRecord(field);
		// The written record keeps both player headers first and reads back to the same a4
		// elephant.
		assertTrue(written, written.startsWith("#GOLDPLAYER NAME Ann\n#SILVERPLAYER AI 4\n"));
		assertEquals(Board.Piece.ELE, read(written).getActiveHeadBoard().getPiece(a4));
	}

	@Test
	public void playersFromTheAIHeaderAndOutOfRangeLevels() {
		ArimaaIO.Players players = ArimaaIO.parseGameRecordPlayers("#AI GoldLevel3 SilverLevel10\n1g Ra1\n");
		assertEquals(3, ((BotSharp) players.goldPla).getDifficulty());
		assertEquals(10, ((BotSharp) players.silvPla).getDifficulty());
		// Level 10 is accepted, but level 11 is refused, so silver becomes a player that is not
		// external, named Silver; the gold name line wins over the #AI level.
		players = ArimaaIO.parseGameRecordPlayers("#AI GoldLevel3\n#GOLDPLAYER NAME Ann\n#SILVERPLAYER AI 11\n");
		assertEquals("Ann", players.goldPla.getName());
		assertFalse(players.silvPla.isExternal());
		assertEquals("Silver", players.silvPla.getName());
	}

	@Test
	public void brokenRecordsAreRefusedWithTheirReason() {
		// Each case pairs a record with text its error must contain: no 1g start, a skipped turn,
		// placements the board refuses, a step from empty b1, a pass after a move that undoes
		// itself, and an unknown direction.
		String[][] cases = {
			{"Ra1\n", "File does not start with \"1g\""},
			{"1g Ra1\n1s rh8\n3g Ra1n\n", "Invalid turn: 3g"},
			{"1g Ra1 Rb1 Rc1 Rd1 Re1 Rf1 Rg1 Rh1 Ra2\n1s rh8\n", "Illegal placements on turn 1g"},
			{"1g Ra1\n1s rh8\n2g Rb1n\n", "Illegal step on turn 2g"},
			{"1g Ra1\n1s rh8\n2g Ra1n\n2s rh8w rg8e\n3g\n", "Illegal pass on turn 2s"},
			{"1g Ra1\n1s rh8\n2g Ra1q\n", "Could not parse step: Ra1q"},
		};
		for(String[] c : cases) {
			try {
				read(c[0]);
				fail(c[0]);
			} catch(StringException e) {
				assertTrue(e.toString(), e.toString().contains(c[1]));
			}
		}
	}

	@Test
	public void pushCapturesInTheTrapAndEliminationWins() {
		// On gold's turn, silver's rabbit moved from c4 onto trap c3 is half a push, so gold's
		// elephant must take c4; the rabbit dies unguarded and silver, left without rabbits, loses
		// once gold passes.
		Board b = position("Ed4 Rh1", "rc4 eh8", "rc4s");
		assertEquals("Can't make move - must complete second step of push", b.cantPassReason());
		b.step(b.getMoveOfStr("Ed4w", true).get(0));
		assertTrue(b.isEmpty(b.getLoc(2, 2)));
		b.pass();
		assertEquals(Board.Player.GOLD, b.getWinner());
		assertEquals("Gold wins by elimination!", b.getWinMessage());
	}

	@Test
	public void frozenPiecesCantMoveAndImmobilizationWins() {
		// The elephant stepping to b8 freezes silver's lone rabbit on a8, so silver cannot move
		// and gold wins at the pass.
		Board b = position("Eb7 Rh1", "ra8", "Eb7n");
		assertTrue(b.isFrozen(b.getLoc(0, 7)));
		b.pass();
		assertEquals(Board.Player.GOLD, b.getWinner());
		assertEquals("Gold wins by immobilization!", b.getWinMessage());
	}

	@Test
	public void aMoveBackToTheStartCantBePassed() {
		// Ed4n then Ed5s restores the position, so passing is refused and nobody wins.
		Board b = position("Ed4 Rh1", "ra8 eh8", "Ed4n Ed5s");
		assertEquals("Can't make move - did not change board position", b.cantPassReason());
		assertEquals(Board.Player.NPLA, b.getWinner());
	}

	@Test
	public void aPieceThatMustMoveAloneFindsAStep() {
		// With d4 listed under the code the test calls must-move, the search returns a single step
		// starting from d4.
		Board b = position("Ed4 Rh1", "ra8 eh8", "Rh1n");
		ArrayList<Pair<Integer,Integer>> mustMove = new ArrayList<Pair<Integer,Integer>>();
		mustMove.add(new Pair<Integer,Integer>(b.getLoc(3, 3), -2));
		ArrayList<Integer> move = b.tryGetMultiMove(mustMove);
		assertNotNull(move);
		assertEquals(1, move.size());
		assertEquals(b.getLoc(3, 3), b.getSrc(move.get(0)));

		// A piece that must die steps into the trap c3, where nothing of its own guards it.
		Board c = position("Cc4 Rh1", "ra8 eh8", "Rh1n");
		ArrayList<Pair<Integer,Integer>> mustDie = new ArrayList<Pair<Integer,Integer>>();
		mustDie.add(new Pair<Integer,Integer>(c.getLoc(2, 3), -1));
		assertEquals(Arrays.asList(c.getStep(c.getLoc(2, 3), c.getLoc(2, 2))), c.tryGetMultiMove(mustDie));
	}

	@Test
	public void goingBackOverAnEditKeepsEachEventsEditFlag() {
		// The step is added with 1 and each removal with 3; forward the flags read false, true,
		// true, and backward each flag stays with its own event.
		Board b = position("Ed4 Rh1", "ra8 eh8", "Rh1n");
		EventTree tree = new EventTree(b);
		EventTree.TreeLoc start = tree.currentLoc();
		EventTree.TreeLoc loc = tree.addEvent(EventTree.Event.step(b.getLoc(3, 3), b.getLoc(3, 4), Board.Player.GOLD, Board.Piece.ELE), 1, start);
		loc = tree.addEvent(EventTree.Event.remove(b.getLoc(7, 1), Board.Player.GOLD, Board.Piece.RAB), 3, loc);
		loc = tree.addEvent(EventTree.Event.remove(b.getLoc(7, 7), Board.Player.SILV, Board.Piece.ELE), 3, loc);
		assertEquals(Arrays.asList(false, true, true), tree.getEventsForward(start, loc).isEdit);
		assertEquals(Arrays.asList(true, true, false), tree.getEventsBackward(loc, start).isEdit);
	}
}
