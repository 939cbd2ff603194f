package net.welnetra.arimaa.ui;

import java.util.ArrayList;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.core.board.EventBoard;
import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.board.Log;
import net.welnetra.arimaa.core.board.OrError;
import net.welnetra.arimaa.core.board.StringException;

/**
 * Bridges a game-room connection to the board's player interface. All mutable state is guarded by
 * this object's monitor.
 */
public class OnlinePlayer implements ExternalPlayer {
    private static final long serialVersionUID = 1L;

    /** The player's displayed name. */
    private final String name;

    /** The connection to the game. */
    private final GameroomClient.GameConnection conn;

    /** The current move list of the game as last reported online. */
    private ArrayList<String> onlineMoves;

    /** true if a move can be sent. */
    private boolean allowSendingMoves;

    /** true if a move is currently in the process of being sent. */
    private boolean moveSendInProgress;

    /** The current state of the game as last reported online. */
    private GameroomClient.GameState onlineState;

    private int jobId;

    /** true if no further moves will ever be needed. */
    private boolean terminated;

    public OnlinePlayer(String name, GameroomClient.GameConnection conn, GameroomClient.GameState initialState) {
        this.name = name;
        this.conn = conn;
        this.onlineMoves = EventBoard.getMoveListFromMovesString(initialState.moves);
        this.allowSendingMoves = true;
        this.moveSendInProgress = false;
        this.onlineState = initialState;
        this.jobId = 0;
        this.terminated = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortFilenameStr() {
        // Any character outside letters, digits, dot and hyphen becomes an underscore, e.g. "Bob
        // Smith!" gives "Bob_Smith_".
        return this.name.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /** Updates the player's known state of the game. */
    public synchronized void updateState(GameroomClient.GameState state) {
        if (!terminated) {
            this.onlineState = state;
            this.onlineMoves = EventBoard.getMoveListFromMovesString(state.moves);
            if (!moveSendInProgress) {
                this.allowSendingMoves = true;
            }
            notifyAll();
        }
    }

    /** Notifies the player that the game has ended. */
    public synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    @Override
    public OrError<String> waitForMove(ArrayList<String> moves) {
        String move = null;
        int initialId;
        GameroomClient.GameState latestState;
        synchronized(this) {
            if (terminated) {
                return OrError.ok(null);
            }
            // Each call takes a new job id, so an earlier waiter sees the change and returns null
            // instead of reporting a move meant for this call.
            this.jobId++;
            initialId = this.jobId;
            latestState = this.onlineState;

            if (allowSendingMoves) {
                // A move is sent only when the local list is longer than the last online list. A
                // null online list counts as empty.
                if (moves.size() > (onlineMoves != null ? onlineMoves.size() : 0)) {
                    move = moves.get(moves.size() - 1);
                    move = move.trim();
                    // Strip trailing pass markers before sending.
                    while (move.endsWith(" pass") || move.endsWith(" qpss")) {
                        // Both markers are five characters, so one fixed length strips either.
                        // Repeated markers are removed one at a time.
                        move = move.substring(0, move.length() - " pass".length());
                    }
                    // Only one send may run at a time. updateState leaves sending blocked while
                    // this flag is set.
                    this.allowSendingMoves = false;
                    this.moveSendInProgress = true;
                }
            }
        }

        if (move != null) {
            try {
                Log.debug("Moving " + move);
                // The network call runs outside the lock so that updateState can still deliver
                // state while it blocks.
                GameroomClient.move(this.conn, latestState, move);
                Log.debug("Moving done");
            } catch (StringException e) {
                // The move did not go out, so the next call may send it again.
                synchronized(this) {
                    moveSendInProgress = false;
                    allowSendingMoves = true;
                }
                return OrError.error(e.toString());
            }
        }

        synchronized(this) {
            moveSendInProgress = false;

            // Sending opens again once the online list has caught up with the local one. If not,
            // the next updateState will reopen it.
            if (onlineMoves.size() >= moves.size()) {
                allowSendingMoves = true;
            }

            while (true) {
                if (terminated) {
                    return OrError.ok(null);
                } else if (jobId != initialId) {
                    return OrError.ok(null);
                } else if (onlineMoves.size() > moves.size()) {
                    // Exactly one extra online move is expected. Two or more mean the lists have
                    // diverged, and the raw move string is reported.
                    if (onlineMoves.size() != moves.size() + 1) {
                        return OrError.error("Unexpected moves:\n" + onlineState.moves);
                    }
                    return OrError.ok(onlineMoves.get(onlineMoves.size() - 1));
                }
                try {
                    // Woken by updateState, terminate or stop. Each wake re-checks all exit
                    // conditions, and an interrupt just waits again.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public synchronized void stop() {
        this.jobId++;
        notifyAll();
    }

    @Override
    public String toString() {
        return "HP " + name;
    }

}
