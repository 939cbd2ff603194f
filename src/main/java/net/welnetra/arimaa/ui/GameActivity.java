package net.welnetra.arimaa.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.EventBoard;
import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.board.GameIO;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.board.StringException;
import net.welnetra.arimaa.utils.Preferences;

/**
 * The game screen: a new local game, a loaded game record or an online game. The views and dialogs
 * are GameActivityGui's; this class runs the field and the online connection.
 */
public class GameActivity extends ArimaaBoardActivity implements ArimaaField.Listener, SetPlayersFragment.Listener {
	/**
	 * The field, online and resign threads post their gui work here, so it always runs on the main
	 * looper.
	 */
	public final Handler uiHandler = new Handler(Looper.getMainLooper());

	private GameActivityGui gui;
	private ArimaaField field;
	private boolean everTriedEdit;

	private GameroomClient.GameConnection onlineConn;
	/**
	 * Written by the online thread and read on the UI thread when resigning or leaving.
	 */
	private volatile GameroomClient.GameState onlineState;
	private OnlinePlayer onlinePlayer;
	private OnlineStateThread onlineThread;
	/**
	 * Read by isOnlinePlaying; it goes true before the server answers the resignation.
	 */
	private volatile boolean resigned;

	/**
	 * Puts what is not null into the intent, under the keys GameroomActivity uses too.
	 */
	public static void setIntent(Intent intent, ExternalPlayer goldPla, ExternalPlayer silvPla, String gameRecord,
			GameroomClient.GameConnection conn, GameroomClient.GameState state) {
		if(goldPla != null)
			intent.putExtra("goldPlayer", goldPla);
		if(silvPla != null)
			intent.putExtra("silvPlayer", silvPla);
		if(gameRecord != null)
			intent.putExtra("gameRecord", gameRecord);
		if(conn != null)
			intent.putExtra("onlineConn", conn);
		if(state != null)
			intent.putExtra("onlineState", state);
	}

	/**
	 * The defaults are PreferencesActivity's; the stored speed is the index of its factor in
	 * AnimBoard.ANIM_SPEEDS.
	 */
	public static GamePreferences loadGamePreferences(Activity a) {
		SharedPreferences settings = Preferences.Shared.get(a);
		GamePreferences prefs = new GamePreferences();
		prefs.flipBoardHvH = settings.getBoolean("flipBoardHvH", false);
		prefs.extraEnlargeDrag = settings.getBoolean("extraEnlargeDrag", true);
		prefs.movementControl = settings.getInt("movementControl", GamePreferences.MOVEMENT_DRAG_PP);
		// The stored value is an index into ANIM_SPEEDS, so a value outside its range throws
		// ArrayIndexOutOfBoundsException.
		prefs.animSpeedFactor = AnimBoard.ANIM_SPEEDS[settings.getInt("animSpeed", PreferencesActivity.ANIM_NORMAL)];
		return prefs;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		gui = new GameActivityGui(this);

		Intent intent = getIntent();
		ExternalPlayer goldPla = (ExternalPlayer) intent.getSerializableExtra("goldPlayer");
		ExternalPlayer silvPla = (ExternalPlayer) intent.getSerializableExtra("silvPlayer");
		String gameRecord = intent.getStringExtra("gameRecord");
		onlineConn = (GameroomClient.GameConnection) intent.getSerializableExtra("onlineConn");
		onlineState = (GameroomClient.GameState) intent.getSerializableExtra("onlineState");
		// The game is online only if both extras came; either one alone gives a local game.
		boolean online = onlineConn != null && onlineState != null;

		boolean play = true;
		String moves = null;
		// A game record takes precedence over the online state. Its player headers replace the
		// intent's players, and a record with the finished tag is only viewed, not played.
		if(gameRecord != null) {
			ArimaaIO.Players players = ArimaaIO.parseGameRecordPlayers(gameRecord);
			goldPla = players.goldPla;
			silvPla = players.silvPla;
			moves = gameRecord;
			play = !ArimaaIO.hasFinishedTag(gameRecord);
		}
		else if(online)
			moves = onlineState.moves;

		GamePreferences prefs = loadGamePreferences(this);
		EventBoard board;
		try {
			// A null or blank move text starts a fresh board.
			if(moves == null || moves.trim().length() == 0)
				board = new EventBoard(ArimaaView.createSquares(), ArimaaView.createPieces(), new Board(), prefs);
			else
				board = GameIO.readGame(ArimaaView.createSquares(), ArimaaView.createPieces(), GameIO.stripComments(moves), prefs);
		} catch(StringException e) {
			// If the moves can't be read, the reason is shown and the activity closes with field
			// still null, which onResume and onPause check.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		field = new ArimaaField(board, goldPla, silvPla, prefs);
		// The game opens at the last position of the loaded moves.
		field.skipToEnd();
		gui.setField(field);
		// This reads field and the gui's views, so it runs only after setField.
		refreshPreferences();
		field.setListener(this);
		if(online) {
			field.setOnline(true);
			// Gold is taken if it is an OnlinePlayer, otherwise silver; the cast fails if silver
			// isn't one either.
			onlinePlayer = (OnlinePlayer) (goldPla instanceof OnlinePlayer ? goldPla : silvPla);
			onlineThread = new OnlineStateThread();
			onlineThread.start();
		}
		if(play)
			field.playGame();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(field == null)
			return;
		// onPause stops the threads and detaches the listener, so both come back here, and an
		// external player stopped with them searches again.
		field.setListener(this);
		field.startThreadsIfNeeded();
		field.restartExternalPlaIfNecessary();
		gui.gameStateChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(field == null)
			return;
		field.stopThreads();
		field.setListener(null);
	}

	@Override
	protected void onDestroy() {
		// The thread checks killed only between waits, so a wait in progress still runs to its
		// end.
		if(onlineThread != null)
			onlineThread.killed = true;
		super.onDestroy();
	}

	/**
	 * Hands each new state of the online game to the OnlinePlayer until the game ends or the
	 * activity is destroyed.
	 */
	private class OnlineStateThread extends Thread {
		volatile boolean killed = false;

		@Override
		public void run() {
			while(!killed) {
				GameroomClient.GameState state;
				try {
					// Blocks until the server reports a state after onlineState.
					state = GameroomClient.waitForNextGameState(onlineConn, onlineState);
				} catch(StringException e) {
					// Once killed, errors are dropped without a toast.
					if(!killed)
						doToast(e.toString(), true);
					try {
						// Waits one second before retrying, so a failing server isn't called in a
						// tight loop.
						Thread.sleep(1000);
					} catch(InterruptedException ie) {
					}
					continue;
				}
				// null: nothing changed within the server's wait.
				if(state == null || killed)
					continue;
				onlineState = state;
				onlinePlayer.updateState(state);
				// NPLA means no winner yet. Any other value ends the thread after the player has
				// the final state.
				if(state.winner != Board.Player.NPLA) {
					onlinePlayer.terminate();
					final String message = state.winMessage;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// stopOnline touches the field and the gui, so it runs on the UI
							// thread.
							stopOnline();
							gui.showWinMessage(message);
						}
					});
					return;
				}
			}
		}
	}

	//options menu, dialogs, results and keys go to the gui
	//--------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return gui.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return gui.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return gui.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gui.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the gui doesn't take, such as back, get the default handling.
		return gui.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		gui.onClick(v);
	}
	//--------------------

	//called by the gui
	//--------------------
	public void passButton() {
		// If passing isn't allowed and the field gives no reason, nothing is shown.
		if(field.canPass())
			field.pass();
		else if(field.cantPassReason() != null)
			doToast(field.cantPassReason(), false);
	}

	public void undoButton() {
		field.undo();
	}

	public void redoButton() {
		field.redo();
	}

	public void pauseButton() {
		field.stopPlayingGame();
	}

	/**
	 * Later moves would be forgotten by playing on from here, so then the resume dialog asks
	 * first.
	 */
	public void resumeButton() {
		if(field.canRedo())
			gui.showResumeDialog();
		else
			field.playGame();
	}

	public void fieldPlayGameAndAddEmptyBranch() {
		field.addEmptyBranchIfNotSetup();
		field.playGame();
	}

	public void addEmptyBranchIfPlaying() {
		if(field.playingGame())
			field.addEmptyBranchIfNotSetup();
	}

	public void stopEditButton() {
		field.endEdit();
	}

	public void changePlayerButton() {
		field.changePlayer();
	}

	/**
	 * A game in play is paused first, since the field edits only outside play.
	 */
	public void startEditButton() {
		everTriedEdit = true;
		field.stopPlayingGame();
		field.beginEdit();
	}

	public boolean everTriedEdit() {
		return everTriedEdit;
	}

	public void doSaveGame(String name, boolean exit) {
		String error = LoadGameActivity.saveGame(name, ArimaaIO.writeGameRecord(field));
		if(error != null) {
			doToast(error, true);
			return;
		}
		doToast("Saved game as " + name, false);
		if(exit)
			finish();
	}

	/**
	 * A local game asks whether to save first; an online game is left on the server and closed.
	 */
	public void doMaybeExit() {
		if(isOnlineGame()) {
			// The state is taken now for the disconnect thread; finish doesn't wait for the
			// server.
			final GameroomClient.GameState state = onlineState;
			new Thread() {
				@Override
				public void run() {
					try {
						GameroomClient.disconnectFromGame(onlineConn, state);
					} catch(StringException e) {
						doToast(e.toString(), true);
					}
				}
			}.start();
			finish();
		}
		else
			gui.showDialog(GameActivityGui.EXIT_DIALOG, false);
	}

	public void refreshPreferences() {
		field.setPreferences(loadGamePreferences(this));
		SharedPreferences settings = Preferences.Shared.get(this);
		gui.setBoardGraphicChoice(settings.getInt("boardGraphicChoice", 0));
		gui.setPieceGraphicChoice(settings.getInt("pieceGraphicChoice", 0));
		boolean playSound = settings.getBoolean("playSound", true);
		gui.setDoesPlaySound(playSound);
		((ToggleButton) findViewById(R.id.soundToggleButton)).setChecked(playSound);
		gui.scheduleRedraw();
	}

	public boolean isOnlineGame() {
		return field.getGoldPla().isOnline() || field.getSilvPla().isOnline();
	}

	public boolean isOnlinePlaying() {
		// isOnlineGame is tested first, so onlineState is read only for an online game.
		return isOnlineGame() && !resigned && onlineState.winner == Board.Player.NPLA;
	}

	public void resignAndStop() {
		resign(new Runnable() {
			@Override
			public void run() {
				stopOnline();
			}
		});
	}

	public void resignAndDoMaybeExit() {
		resign(new Runnable() {
			@Override
			public void run() {
				doMaybeExit();
			}
		});
	}
	//--------------------

	/**
	 * Resigns on the server off the UI thread, then runs after on the UI thread.
	 */
	private void resign(final Runnable after) {
		// Set before the thread starts, so play counts as over at once, even if the server call
		// then fails.
		resigned = true;
		final GameroomClient.GameState state = onlineState;
		new Thread() {
			@Override
			public void run() {
				try {
					GameroomClient.resignGame(onlineConn, state);
				} catch(StringException e) {
					doToast(e.toString(), true);
				}
				// after runs whether or not the resignation reached the server.
				uiHandler.post(after);
			}
		}.start();
	}

	/**
	 * Once the online game is over, the field plays no more online, so edit and set players work.
	 */
	private void stopOnline() {
		field.setOnline(false);
		field.stopPlayingGame();
		gui.gameStateChanged();
	}

	@Override
	public void setPlayersOkButton(ExternalPlayer goldPla, ExternalPlayer silvPla) {
		// The field takes new players only outside play.
		boolean wasPlaying = field.playingGame();
		field.stopPlayingGame();
		field.setGoldPla(goldPla);
		field.setSilvPla(silvPla);
		// Play restarts only if it was running before the change.
		if(wasPlaying)
			field.playGame();
		gui.gameStateChanged();
	}

	//ArimaaBoardActivity and ArimaaField.Listener
	//--------------------
	@Override
	void gameStateChanged() {
		gui.gameStateChanged();
	}

	@Override
	void showMakeDifferentMoveDialog(Board.Player pla) {
		gui.showMakeDifferentMoveDialog(pla);
	}

	@Override
	public void showPlayGameDialog() {
		// The field calls this from its own thread, and resumeButton may open a dialog.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				resumeButton();
			}
		});
	}

	@Override
	public void doToast(String s, boolean isLong) {
		gui.doToast(s, isLong);
	}

	@Override
	public void reportMessage(String message) {
		doToast(message, true);
	}

	/**
	 * The field calls back from its own threads, so the gui is updated on the UI thread.
	 */
	@Override
	public void fieldStateChanged() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gui.gameStateChanged();
				gui.scheduleRedraw();
			}
		});
	}

	@Override
	public void fieldAnimated() {
		// Posted: the animation thread holds the field here, and a touch holds the view while it
		// waits for the field.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gui.scheduleRedraw();
			}
		});
	}

	@Override
	public void reportWinner(Board.Player winner, final String winMessage) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gui.gameStateChanged();
				gui.showWinMessage(winMessage);
			}
		});
	}

	@Override
	public void playSound(final int soundNum) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gui.playSound(soundNum);
			}
		});
	}
	//--------------------
}
