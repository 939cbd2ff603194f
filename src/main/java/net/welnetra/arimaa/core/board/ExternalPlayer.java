package net.welnetra.arimaa.core.board;

import java.io.Serializable;
import java.util.ArrayList;

/** Interface for a player whose moves come from outside the local board.
 */
public interface ExternalPlayer extends Serializable {
	boolean isExternal();
	boolean isOnline();
	String getShortFilenameStr();
	String getName();
	void stop();
	@Override
	String toString();
	/** Blocks until a move is available for the given move list. */
	OrError<String> waitForMove(ArrayList<String> moveStrings);
}
