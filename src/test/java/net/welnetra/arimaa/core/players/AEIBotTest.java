/*
 * Checks AEIBot end to end: a real process running StandInEngine from target/classes answers a
 * legal move, and kill ends that process.
 */
package net.welnetra.arimaa.core.players;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.Log;
import net.welnetra.arimaa.core.board.OrError;

/** AEIBot runs its command in the folder "bot"; here the command starts the stand-in engine. */
public class AEIBotTest {
	private static final String GOLD_SETUP = "Ra1 Rb1 Rc1 Rd1 Re1 Rf1 Rg1 Rh1 Ca2 Db2 Hc2 Md2 Ee2 Hf2 Dg2 Ch2";
	private static final String SILVER_SETUP = "ra7 hb7 cc7 ed7 me7 cf7 hg7 rh7 ra8 rb8 rc8 dd8 de8 rf8 rg8 rh8";

	@Test
	public void engineProcessAnswersALegalMoveAndKillEndsIt() throws Exception {
		new File("bot").mkdirs();
		String command = System.getProperty("java.home") + "/bin/java -cp "
				+ new File("target/classes").getAbsolutePath() + " net.welnetra.arimaa.stubs.StandInEngine";
		AEIBot bot = new AEIBot("Engine", command, new Log(), 1, 10, 30, 10, 16);
		// The list holds the two setups already played, so the answer is gold's move for turn 2;
		// each setup carries a trailing space.
		OrError<String> move = bot.waitForMove(new ArrayList<String>(Arrays.asList(GOLD_SETUP + " ", SILVER_SETUP + " ")));
		assertTrue(move.isOk());

		Board board = new Board();
		board.makePlacements(board.getPlacementsOfStr(GOLD_SETUP));
		board.pass();
		board.makePlacements(board.getPlacementsOfStr(SILVER_SETUP));
		board.pass();
		// The board replays both setups with a pass after each, so the answer is checked at gold's
		// second turn, and the raw answer is the failure message.
		assertTrue(move.getOk(), board.isMoveStrLegal(move.getOk().trim()));

		// The process field is private, so reflection reads it to see the process alive before
		// kill and dead after, when a new request only gives an error.
		java.lang.reflect.Field f = AEIBot.class.getDeclaredField("process");
		f.setAccessible(true);
		Process process = (Process) f.get(bot);
		assertTrue(process.isAlive());
		bot.kill();
		assertFalse(process.isAlive());
		assertTrue(bot.waitForMove(new ArrayList<String>()).isError());
	}
}
