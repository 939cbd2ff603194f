package net.welnetra.arimaa.ui;

import android.support.v4.app.FragmentActivity;

import net.welnetra.arimaa.core.board.Board;

//Base class for activities that show an Arimaa board
public abstract class ArimaaBoardActivity extends FragmentActivity {
  /**
   * Called by shared game code so each board screen can refresh and prompt the user.
   */
  abstract void gameStateChanged();
  abstract void showMakeDifferentMoveDialog(Board.Player playerToMove);
  abstract void showPlayGameDialog();
  abstract void doToast(String s, boolean longDuration);
}
