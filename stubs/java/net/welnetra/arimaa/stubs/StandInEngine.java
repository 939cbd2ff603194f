package net.welnetra.arimaa.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.EventBoard;

/**
 * Stand-in for the computer players' engines, which can't be had here: the native engine that
 * BotSharp loads (stubs/native/arimaa-sharp.c hands its three natives on to this class) and the
 * engine process that AEIBot drives over the AEI protocol (main). It does no search: it replays
 * the moves with the project's Board and answers the default setup, or one to four random legal
 * steps after which a pass is legal.
 */
public class StandInEngine {
	private static final Random random = new Random();

	public static void initBot() {
	}

	/** A search this short is never cut off. */
	public static void interrupt() {
	}

	/**
	 * movesText holds one line a move, "1g Ra1 Rb1 ...", "1s ...", "2g Ee2n Ee3n pass", ...;
	 * returns the move for the side to move.
	 */
	public static String getMoveString(String movesText, int difficulty) {
		Board board = new Board();
		for(String line : movesText.split("\n")) {
			String move = line.trim().replaceFirst("^\\d+[gswb]\\s*", "").replaceAll("\\b(pass|qpss)\\b", "").trim();
			if(line.trim().length() > 0)
				play(board, move);
		}
		if(board.isSetup()) {
			Board after = EventBoard.defaultSetupEvent(board.getPlayer()).apply(board);
			StringBuilder setup = new StringBuilder();
			for(int loc = 0; loc < after.getSize(); loc++) {
				if(board.isEmpty(loc) && after.getOwner(loc) == board.getPlayer())
					setup.append(Board.getPieceChar(after.getOwner(loc), after.getPiece(loc))).append(after.locString(loc)).append(' ');
			}
			return setup.toString().trim();
		}
		while(true) {
			String move = randomMove(board);
			if(move != null && board.isMoveStrLegal(move))
				return move;
		}
	}

	private static void play(Board board, String move) {
		if(board.isSetup()) {
			if(move.length() > 0)
				board.makePlacements(board.getPlacementsOfStr(move));
		}
		else if(move.length() > 0) {
			for(int step : board.getMoveOfStr(move, true))
				board.step(step);
		}
		board.pass();
	}

	/** Random legal steps until a pass is legal; null when four steps don't get there. */
	private static String randomMove(Board board) {
		Board b = board.clone();
		StringBuilder move = new StringBuilder();
		int wanted = 1 + random.nextInt(Board.STEPS_PER_TURN);
		for(int n = 0; n < Board.STEPS_PER_TURN; n++) {
			ArrayList<Integer> steps = new ArrayList<Integer>();
			for(int src = 0; src < b.getSize(); src++) {
				int[][] dirs = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
				for(int[] d : dirs) {
					int dest = b.getLoc(b.getX(src) + d[0], b.getY(src) + d[1]);
					if(dest >= 0 && b.isStepLegal(b.getStep(src, dest)))
						steps.add(b.getStep(src, dest));
				}
			}
			if(steps.isEmpty())
				return null;
			int step = steps.get(random.nextInt(steps.size()));
			int src = b.getSrc(step);
			move.append(Board.getPieceChar(b.getOwner(src), b.getPiece(src))).append(b.locString(src))
				.append(b.dirString(src, b.getDest(step))).append(' ');
			// A piece left unguarded on a trap is named with an x after the step.
			Board moved = b.clone();
			moved.stepNoCaps(step);
			for(int cap : moved.getCapLocs())
				move.append(Board.getPieceChar(moved.getOwner(cap), moved.getPiece(cap))).append(moved.locString(cap)).append("x ");
			b.step(step);
			if(n + 1 >= wanted && b.isPassLegal())
				return move.toString().trim();
		}
		return null;
	}

	/** Speaks AEI on standard input and output, so that AEIBot can run this as its engine. */
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		ArrayList<String> moves = new ArrayList<String>();
		String line;
		while((line = in.readLine()) != null) {
			line = line.trim();
			if(line.equals("aei")) {
				System.out.println("protocol-version 1");
				System.out.println("id name StandInEngine");
				System.out.println("aeiok");
			}
			else if(line.equals("isready"))
				System.out.println("readyok");
			else if(line.equals("newgame"))
				moves.clear();
			else if(line.startsWith("makemove "))
				moves.add(line.substring("makemove ".length()));
			else if(line.startsWith("go")) {
				StringBuilder text = new StringBuilder();
				for(int i = 0; i < moves.size(); i++)
					text.append(i / 2 + 1).append(i % 2 == 0 ? "g " : "s ").append(moves.get(i)).append('\n');
				System.out.println("bestmove " + getMoveString(text.toString(), 0));
			}
			else if(line.equals("quit"))
				return;
			// Other AEI commands, such as setoption and setposition, fall through here and are
			// ignored, whereas an AEI engine applies them; a position given by setposition is
			// never seen, and "go" searches only from the makemove lines.
			System.out.flush();
		}
	}
}
