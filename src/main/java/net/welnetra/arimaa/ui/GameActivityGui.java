/*
 * Connects the Arimaa game activity to its Android widgets, dialogs, menu and sound. The
 * constructor binds the layout's views and loads drawables. setField then supplies the ArimaaField
 * that gameStateChanged reads to refresh turn labels, the visible button panel and which buttons
 * are enabled. Click, menu and key handlers forward actions to the activity, mostly gated by
 * disableInteraction, and refresh the display afterwards. Dialogs go through the activity's
 * numbered-dialog calls. The fields winMessage, dialogFileName, exitAfterDialogOk and
 * differentMovePlayer carry data from the show methods into the dialogs that onCreateDialog
 * builds.
 */
package net.welnetra.arimaa.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.Board.Player;
import net.welnetra.arimaa.utils.HoldRepeatButton;
import net.welnetra.arimaa.utils.Preferences;
import net.welnetra.arimaa.utils.SoundManager;

public class GameActivityGui implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Owning activity: every game action, save, exit and dialog call is forwarded to it.
	 */
	private final GameActivity activity;
	private ArimaaView arimaaView;
	private TextView toMoveLabel;
	private TextView turnLabel;
	private View player1Layout;
	private View player2Layout;
	private TextView player1Label;
	private TextView player2Label;
	private TextView player1StepsLeftLabel;
	private TextView player2StepsLeftLabel;
	private TextView player1StepsLeftTextLabel;
	private TextView player2StepsLeftTextLabel;
	private ProgressBar player1Progress;
	private ProgressBar player2Progress;
	private ViewFlipper buttonSwitcher;
	private Button passButton;
	private HoldRepeatButton undoMoveButton;
	private HoldRepeatButton redoMoveButton;
	private Button pauseButton;
	private Button resumeButton;
	private HoldRepeatButton undoViewButton;
	private HoldRepeatButton redoViewButton;
	private Button stopEditButton;
	private HoldRepeatButton undoEditButton;
	private HoldRepeatButton redoEditButton;
	private Button changePlayerButton;
	private View movesLayout;
	private EditText movesTxt;
	private ToggleButton soundToggleButton;
	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, so gameStateChanged null-checks
	 * them before enabling or disabling.
	 */
	private MenuItem editMenuItem;
	private MenuItem setPlayersMenuItem;
	
	/**
	 * Null until setField; while null, gameStateChanged returns at once and the save dialog is not
	 * built.
	 */
	private ArimaaField field;
	/**
	 * When true, game buttons and most menu entries are ignored, and gameStateChanged disables the
	 * buttons; the sound toggle, options button, quit entry and back key still work.
	 */
	private boolean disableInteraction;
	/**
	 * Reused by doToast, so a new message replaces the text of the existing toast instead of
	 * creating another one.
	 */
	private Toast lastToast;
	
	/**
	 * Request code for the preferences screen, matched in onActivityResult.
	 */
	private static final int PREFERENCES_INT_CODE = 0;
	
	/**
	 * Ids passed to the activity's showDialog and removeDialog and switched on in onCreateDialog.
	 */
	public static final int WIN_DIALOG = 1;
	public static final int RESUME_DIALOG = 2;
	public static final int SAVE_DIALOG = 3;
	public static final int EXIT_DIALOG = 4;
	public static final int OVERWRITE_DIALOG = 5;
	public static final int MOVES_DIALOG = 6;
	public static final int DIFFERENT_MOVE_DIALOG = 7;
	public static final int RESIGN_AND_STOP_DIALOG = 8;
	public static final int RESIGN_AND_EXIT_DIALOG = 9;
	/**
	 * Set by showDialog and read when the save and overwrite buttons call doSaveGame, so an exit
	 * requested before saving carries through both dialogs.
	 */
	private boolean exitAfterDialogOk = false;
	/**
	 * Written by the save dialog when the chosen name already exists, and read by the overwrite
	 * dialog's message and its Yes button.
	 */
	private String dialogFileName = "";
	private String winMessage = "";
	/**
	 * Starts as NPLA, so the first call with a real player differs from it and removes any cached
	 * dialog.
	 */
	private Player differentMovePlayer = Player.NPLA;
	
	private SoundManager soundPlayer;
	private boolean doesPlaySound;

	/**
	 * Plain backgrounds go on the waiting player's bar, glow versions on the bar of the player to
	 * move.
	 */
	private Drawable goldBackground;
	private Drawable silvBackground;
	private Drawable goldGlowBackground;
	private Drawable silvGlowBackground;

	public GameActivityGui(final GameActivity a) {
		activity = a;
		
		// Volume control is set up before the layout is shown.
		SoundManager.setVolumeControlStream(activity);
		// The content view must be set before any findViewById below, or each lookup would find
		// nothing.
		activity.setContentView(R.layout.game);
		
		//setup references to all the buttons and things
		//------------------------
		arimaaView = (ArimaaView) activity.findViewById(R.id.arimaaView1);
		toMoveLabel = (TextView) activity.findViewById(R.id.toMoveLabel);
		turnLabel = (TextView) activity.findViewById(R.id.turnLabel);
		player1Layout = activity.findViewById(R.id.player1Layout);
		player2Layout = activity.findViewById(R.id.player2Layout);
		player1Label = (TextView) activity.findViewById(R.id.player1Label);
		player2Label = (TextView) activity.findViewById(R.id.player2Label);
		player1StepsLeftLabel = (TextView) activity.findViewById(R.id.player1StepsLeftLabel);
		player2StepsLeftLabel = (TextView) activity.findViewById(R.id.player2StepsLeftLabel);
		player1StepsLeftTextLabel = (TextView) activity.findViewById(R.id.player1StepsLeftTextLabel);
		player2StepsLeftTextLabel = (TextView) activity.findViewById(R.id.player2StepsLeftTextLabel);
		player1Progress = (ProgressBar) activity.findViewById(R.id.player1Progress);
		player2Progress = (ProgressBar) activity.findViewById(R.id.player2Progress);
		buttonSwitcher = (ViewFlipper) activity.findViewById(R.id.buttonSwitcher);
		passButton = (Button) activity.findViewById(R.id.passButton);
		undoMoveButton = (HoldRepeatButton) activity.findViewById(R.id.undoMoveButton);
		redoMoveButton = (HoldRepeatButton) activity.findViewById(R.id.redoMoveButton);
		// The hold-repeat buttons get the activity reference; each undo/redo pair in all three
		// panels gets the same call.
		undoMoveButton.setGameActivity(activity);
		redoMoveButton.setGameActivity(activity);
		pauseButton = (Button) activity.findViewById(R.id.pauseButton);
		resumeButton = (Button) activity.findViewById(R.id.resumeButton);
		undoViewButton = (HoldRepeatButton) activity.findViewById(R.id.undoViewButton);
		redoViewButton = (HoldRepeatButton) activity.findViewById(R.id.redoViewButton);
		undoViewButton.setGameActivity(activity);
		redoViewButton.setGameActivity(activity);
		stopEditButton = (Button) activity.findViewById(R.id.stopEditButton);
		undoEditButton = (HoldRepeatButton) activity.findViewById(R.id.undoEditButton);
		redoEditButton = (HoldRepeatButton) activity.findViewById(R.id.redoEditButton);
		undoEditButton.setGameActivity(activity);
		redoEditButton.setGameActivity(activity);
		changePlayerButton = (Button) activity.findViewById(R.id.changePlayerButton);
		// The moves layout is inflated detached from the activity view, so movesTxt is looked up
		// inside it. It later becomes the body of the moves dialog.
		movesLayout = View.inflate(activity, R.layout.movesdialog, null);
		movesTxt = (EditText) movesLayout.findViewById(R.id.movesTxt);
		soundToggleButton = (ToggleButton) activity.findViewById(R.id.soundToggleButton);
		//------------------------
		
		//setup sounds
		soundPlayer = new SoundManager(activity);
		
		// All four bar drawables are loaded once here, and gameStateChanged assigns them to the
		// player layouts each time it runs.
		goldBackground = ContextCompat.getDrawable(activity, R.drawable.goldbargradient);
		silvBackground = ContextCompat.getDrawable(activity, R.drawable.silvbargradient);
		goldGlowBackground = ContextCompat.getDrawable(activity, R.drawable.glowgoldbargradient);
		silvGlowBackground = ContextCompat.getDrawable(activity, R.drawable.glowsilvbargradient);
	}
	
	public void setBoardGraphicChoice(int i) {
		arimaaView.setBoardGraphicChoice(i);
	}

	public void setPieceGraphicChoice(int i) {
		arimaaView.setPieceGraphicChoice(i);
	}
	
	/**
	 * The GUI and the board view keep the same field instance, so state read in gameStateChanged
	 * matches what the board draws.
	 */
	public void setField(ArimaaField myField) {
		field = myField;
		arimaaView.setField(myField);
	}
	
	/**
	 * The two menu items are captured here, and gameStateChanged runs at once so their enabled
	 * state matches the game from the start.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.gamemenu, menu);
		editMenuItem = menu.findItem(R.id.menuEdit);
		setPlayersMenuItem = menu.findItem(R.id.menuSetPlayers);
		gameStateChanged();
		return true;
	}
	
	/**
	 * Updates the flag and the toggle's icon only; unlike the toggle click in onClick, this writes
	 * no preference.
	 */
	public void setDoesPlaySound(boolean playSound) {
		doesPlaySound = playSound;
		soundToggleButton.setBackgroundDrawable(ContextCompat.getDrawable(activity, doesPlaySound ? R.drawable.volhigh : R.drawable.volmuted));
	}
	
	/**
	 * Also tells the board view to block touches, so board moves and buttons are locked together.
	 */
	public void setDisableInteraction(boolean disable) {
		disableInteraction = disable;
		arimaaView.setDisableBoardTouching(disableInteraction);
	}
	
	public void scheduleRedraw() {
		//try to schedule a redraw of the board to occur when the board animation
		//is in a new animation step
		arimaaView.scheduleRedraw();
	}
	
	/**
	 * The toast work is posted to activity.uiHandler rather than done directly; isLong picks
	 * LENGTH_LONG, otherwise LENGTH_SHORT.
	 */
	public void doToast(final String message, final boolean isLong) {
		activity.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The first call creates the toast; later calls change text and duration on the
				// same object before showing it again.
				if(lastToast == null)
					lastToast = Toast.makeText(activity, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				else {
					lastToast.setText(message);
					lastToast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				}
				lastToast.show();
			}
		});
	}

	public void showDialog(int id, boolean exit) {
		// The exit flag is stored before showing, since the dialog buttons read it when pressed.
		exitAfterDialogOk = exit;
		// Android caches a dialog created by onCreateDialog, so the win, overwrite and save dialogs
		// are removed to rebuild them with the current winMessage, dialogFileName and default name.
		if(id == WIN_DIALOG || id == OVERWRITE_DIALOG || id == SAVE_DIALOG)
			//remove the old dialog so it is recreated with the current message or file name
			activity.removeDialog(id);
		// For ids other than the three removed above, the activity may show a dialog built
		// earlier.
		activity.showDialog(id);
	}

	public void showMovesDialog() {		
		// Clearing first keeps the text from piling up across openings; with a null field the
		// dialog shows an empty record.
		movesTxt.getEditableText().clear();
		if(field != null)
			movesTxt.getEditableText().append(field.getFullMovesString());
		showDialog(GameActivityGui.MOVES_DIALOG, false);
	}
	
	/**
	 * Builds the dialog for an id. The result is null for unknown ids, for the save dialog when
	 * field is null, and for resume, different-move and resign-and-stop while interaction is
	 * disabled.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case WIN_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(winMessage);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		}
		case RESUME_DIALOG: {
			// The check happens only when the dialog is built, so it decides whether a dialog
			// exists at all.
			if(!disableInteraction) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Forget subsequent moves and play again from here?");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ok keeps playing from the current position; the activity's method
						// replaces the later moves with an empty branch.
						activity.fieldPlayGameAndAddEmptyBranch();
						dialog.cancel();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
			}
			break;
		}
		case SAVE_DIALOG: {
			// A save needs the players' names, so no dialog is built without a field.
			if(field == null)
				break;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final GameActivityGui gui = this;
			final EditText input = new EditText(activity);
			// Locale.US keeps the eight-digit year-month-day prefix in ASCII digits on any device
			// locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.US);
			Date date = new Date();
			String defaultname = dateFormat.format(date);

			// The proposed name is the date, an underscore, gold's short name, "v" and silver's
			// short name, then passed through LoadGameActivity.getDefaultName.
			defaultname += "_";
			defaultname += field.getGoldPla().getShortFilenameStr();
			defaultname += "v";
			defaultname += field.getSilvPla().getShortFilenameStr();
			defaultname = LoadGameActivity.getDefaultName(defaultname);
			
			input.setText(defaultname);
			// When the game was ever edited, the prompt adds that only the current moves are
			// saved.
			if(activity.everTriedEdit())
				builder.setMessage("Save as: (note: saving edit history is not yet supported, only current moves will be saved)");
			else
				builder.setMessage("Save as:");
			builder.setView(input);
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// An existing name goes to the overwrite dialog first, keeping the exit flag;
					// a new name is saved directly.
					dialog.cancel();
					String fileName = input.getText().toString();
					if(LoadGameActivity.isOverwrite(fileName)) {
						dialogFileName = fileName;
						gui.showDialog(GameActivityGui.OVERWRITE_DIALOG, exitAfterDialogOk);
					}
					else {
						activity.doSaveGame(fileName, exitAfterDialogOk);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		}
		case EXIT_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Save game before quitting?");
			final GameActivityGui gui = this;
			
			builder.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// Saving from the exit prompt always exits afterwards. The save dialog is
					// posted so it opens after this click handler returns.
					exitAfterDialogOk = true;
					activity.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							gui.showDialog(GameActivityGui.SAVE_DIALOG, true);
						}
					});
				}
			});

			builder.setNeutralButton("Don't save",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// finish is also posted instead of called within the click handler.
					activity.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							activity.finish();
						}
					});
				}
			});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			dialog = builder.create();
			break;
		}
		case OVERWRITE_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// showDialog removes the cached dialog first, so the message names the file that Yes
			// overwrites.
			builder.setMessage("Overwrite existing file " + dialogFileName + "?");
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Saves under the stored name with the stored exit flag, so an exit chosen
					// earlier still happens after overwriting.
					activity.doSaveGame(dialogFileName, exitAfterDialogOk);
				}
			});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		}
		case MOVES_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Game Record");
			// The same inflated movesLayout serves as the view; showMovesDialog refills its text
			// before each showing.
			builder.setView(movesLayout);
			dialog = builder.create();
			break;
		}
		case DIFFERENT_MOVE_DIALOG: {
			if(!disableInteraction) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Any player value other than GOLD, including NPLA, is shown as Silver.
				builder.setMessage("Make a different move for " + (differentMovePlayer == Player.GOLD ? "Gold" : "Silver") + "?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Yes asks the activity to open an empty branch if a game is being played.
						activity.addEmptyBranchIfPlaying();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
			}
			break;
		}
		case RESIGN_AND_STOP_DIALOG: {
			if(!disableInteraction) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Resign and stop game?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						activity.resignAndStop();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
			}
			break;
		}
		// Unlike the other confirmation dialogs, this one is built even while interaction is
		// disabled.
		case RESIGN_AND_EXIT_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Resign and exit game?");
				builder.setPositiveButton("Resign and exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Resign and exit asks the activity to resign and then go through its
						// usual exit path; the neutral button skips the resignation.
						activity.resignAndDoMaybeExit();
					}
				});
				builder.setNeutralButton("Exit without resigning", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						activity.doMaybeExit();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
			break;
		}
		}
		return dialog;
	}
	
	public void showResumeDialog() {
		showDialog(GameActivityGui.RESUME_DIALOG, false);
	}

	public void showMakeDifferentMoveDialog(Player pla) {
		if(!disableInteraction) {
			// The message names the player, so a cached dialog for the other player is removed
			// before showing. Asking twice for the same player reuses the cached dialog.
			if(differentMovePlayer != pla)
				activity.removeDialog(DIFFERENT_MOVE_DIALOG);
			differentMovePlayer = pla;
			showDialog(GameActivityGui.DIFFERENT_MOVE_DIALOG, false);
		}
	}

	public void showResignAndStopDialog() {
		if(!disableInteraction) {
			showDialog(GameActivityGui.RESIGN_AND_STOP_DIALOG, false);
		}
	}

	public void showResignAndExitDialog() {
		showDialog(GameActivityGui.RESIGN_AND_EXIT_DIALOG, false);
	}
	
	public void showSetPlayersDialog() {
			// A support fragment dialog, shown through the fragment manager instead of the
			// numbered dialogs above.
			FragmentManager fm = activity.getSupportFragmentManager();
			SetPlayersFragment dialog = new SetPlayersFragment();
			dialog.setOkButtonText("Set Players");
			dialog.show(fm, "fragment_show_set_players");
	}

	public void showWinMessage(String message) {
		// The message is stored before showDialog, which removes the cached win dialog so it is
		// rebuilt with this text.
		winMessage = message;
		showDialog(WIN_DIALOG, false);
	}
	
	@Override
	public void onClick(View v) {
		// Settings buttons act first, whatever the interaction state; game buttons only when
		// interaction is enabled.
		int id = v.getId();
		
		//settings buttons
		//--------------
		if(id == R.id.soundToggleButton) {
			// The toggle's checked state sets the icon, the stored "playSound" preference and the
			// flag that playSound reads.
			boolean playSound = soundToggleButton.isChecked();
			soundToggleButton.setBackgroundDrawable(ContextCompat.getDrawable(activity, playSound ? R.drawable.volhigh : R.drawable.volmuted));
			Preferences.Shared.setBoolean(activity, "playSound", playSound);
			doesPlaySound = playSound;
		}
		else if(id == R.id.optionsButton) {
			activity.openOptionsMenu();
		}
		//----------
		
		if(!disableInteraction) {
			//game buttons
			//---------------------
			if(id == R.id.passButton) {
				// Each game button maps to one activity call, and the three undo and three redo
				// buttons share a single call each. After any click in this block,
				// gameStateChanged refreshes the display.
				activity.passButton();
			}
			else if(id == R.id.undoMoveButton || id == R.id.undoViewButton || id == R.id.undoEditButton) {
				activity.undoButton();
			}
			else if(id == R.id.redoMoveButton || id == R.id.redoViewButton || id == R.id.redoEditButton) {
				activity.redoButton();
			}
			else if(id == R.id.pauseButton) {
				activity.pauseButton();
			}
			else if(id == R.id.resumeButton) {
				activity.resumeButton();
			}
			else if(id == R.id.stopEditButton) {
				activity.stopEditButton();
			}
			else if(id == R.id.changePlayerButton) {
				activity.changePlayerButton();
			}
			//---------------------
			gameStateChanged();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// True only when a field exists, the activity is playing online and the field is playing a
		// game. Example: a paused online game gives false, so edit and set-players act directly.
		boolean isOnlineGame = field == null || !activity.isOnlinePlaying() || !field.playingGame() ? false : true;
		switch (item.getItemId()) {
		case R.id.menuSave:
			if(!disableInteraction) {
				// Disabled interaction makes save, edit, set players, moves and preferences do
				// nothing.
				showDialog(GameActivityGui.SAVE_DIALOG, false);
			}
			break;
		case R.id.menuEdit:
			if(!disableInteraction) {
				// During an online game, editing first asks to resign and stop; set players below
				// works the same way.
				if(isOnlineGame)
					showResignAndStopDialog();
				else
					activity.startEditButton();
			}
			break;
		case R.id.menuSetPlayers:
			if(!disableInteraction) {
				if(isOnlineGame)
					showResignAndStopDialog();
				else
					showSetPlayersDialog();
			}
			break;
		case R.id.menuMoves:
			if(!disableInteraction) {
				showMovesDialog();
			}
			break;
		case R.id.menuPreferences:
			if(!disableInteraction) {
				Intent myIntent = new Intent(activity, PreferencesActivity.class);
				activity.startActivityForResult(myIntent, PREFERENCES_INT_CODE);
			}
			break;
		case R.id.menuQuit:
			// Quit is not gated by disableInteraction. Online play asks whether to resign, and any
			// other game uses the activity's usual exit.
			if(isOnlineGame)
				showResignAndExitDialog();
			else
				activity.doMaybeExit();
			break;
		}
		return true;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Preferences are reloaded whenever the preferences screen returns, whatever its result
		// code.
		if (requestCode == PREFERENCES_INT_CODE) {
			activity.refreshPreferences();
		}
	}
	
	//this recieves the key events from the interface
	//--------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//the "back" key goes through the usual exit handling instead of closing directly
		if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Only the first press counts; repeats and other keys return false and keep their
			// default handling.
			activity.doMaybeExit();
			return true;
		}
		else {
			return false;
		}
	}
	//--------------------
	
	public void gameStateChanged() {
		// Redraws the whole game display from the field; each action calls it afterwards. Without
		// a field it does nothing.
		if(field == null)
			return;
		
		boolean playingGame = field.playingGame();
		boolean editing = field.editing();
		boolean viewing = !editing && !playingGame;
		// Panel 0 holds the play buttons, panel 1 the viewing undo/redo, panel 2 the edit buttons.
		if(playingGame)
			buttonSwitcher.setDisplayedChild(0);
		else if(viewing)
			buttonSwitcher.setDisplayedChild(1);
		else
			buttonSwitcher.setDisplayedChild(2);
		
		// The animating board drives the current labels, and the active head board gives the turn
		// where the line ends.
		Board board = field.getAnimatingBoard();
		boolean isGold = board.getPlayer() == Player.GOLD;
		int stepsLeft = board.getStepsLeft();
		int fullTurnNum = board.getDisplayTurnNum();
		boolean isGoldExternal = field.getGoldPla().isExternal();
		boolean isSilvExternal = field.getSilvPla().isExternal();
		// External status is taken from whichever player the animating board has to move.
		boolean isExternal = isGold ? isGoldExternal : isSilvExternal;
		boolean externalThinking = field.externalThinking();
		boolean isSetup = board.isSetup();
		
		Board finalBoard = field.getActiveHeadNotCrossingEditBoard();
		int finalFullTurnNum = finalBoard.getDisplayTurnNum();
		boolean finalIsGold = finalBoard.getPlayer() == Player.GOLD;
		
		// The mover's bar is player2 when gold moves unreversed, or silver moves reversed.
		// Example: gold to move with reversal true gives false XOR, so the mover is player1.
		View pLayout = (isGold ^ arimaaView.shouldReversePlayers()) ? player2Layout : player1Layout;
		View oLayout = (isGold ^ arimaaView.shouldReversePlayers()) ? player1Layout : player2Layout;
		TextView pStepsLeftLabel = (isGold ^ arimaaView.shouldReversePlayers()) ? player2StepsLeftLabel : player1StepsLeftLabel;
		TextView oStepsLeftLabel = (isGold ^ arimaaView.shouldReversePlayers()) ? player1StepsLeftLabel : player2StepsLeftLabel;
		TextView pStepsLeftTextLabel = (isGold ^ arimaaView.shouldReversePlayers()) ? player2StepsLeftTextLabel : player1StepsLeftTextLabel;
		TextView oStepsLeftTextLabel = (isGold ^ arimaaView.shouldReversePlayers()) ? player1StepsLeftTextLabel : player2StepsLeftTextLabel;
		ProgressBar pProgress = (isGold ^ arimaaView.shouldReversePlayers()) ? player2Progress : player1Progress;
		ProgressBar oProgress = (isGold ^ arimaaView.shouldReversePlayers()) ? player1Progress : player2Progress;
		
		boolean isEitherOnline = activity.isOnlineGame();
		boolean disabled = disableInteraction;
		
		// Gold's name goes in player2Label unless the view reverses players, matching the slot
		// rule above.
		TextView gLabel = (arimaaView.shouldReversePlayers()) ? player1Label : player2Label ;
		TextView sLabel = (!arimaaView.shouldReversePlayers()) ? player1Label : player2Label ;
		gLabel.setText(field.getGoldPla().getName());
		sLabel.setText(field.getSilvPla().getName());
		
		// Only the mover's progress bar can show, and only while an external player is thinking;
		// the opponent's is always hidden.
		if(externalThinking)
			pProgress.setVisibility(ProgressBar.VISIBLE);
		else
			pProgress.setVisibility(ProgressBar.INVISIBLE);
		oProgress.setVisibility(ProgressBar.INVISIBLE);
		
		//change background colors / glow effects
		if(isGold)
			pLayout.setBackgroundDrawable(goldGlowBackground);
		else
			pLayout.setBackgroundDrawable(silvGlowBackground);
		// The opponent always gets the plain background of the other colour.
		if(isGold)
			oLayout.setBackgroundDrawable(silvBackground);
		else
			oLayout.setBackgroundDrawable(goldBackground);
		
		// Example: the animating board at turn 12 with gold to move, and the head at turn 15 with
		// silver, gives "12g", or "12g/15s" when not playing locally.
		String turnText = isGold
				? Integer.toString(fullTurnNum) + "g"
				: Integer.toString(fullTurnNum) + "s";
				String finalTurnText = finalIsGold
						? Integer.toString(finalFullTurnNum) + "g"
						: Integer.toString(finalFullTurnNum) + "s";
				
				// Only a local game in play shows the single turn; viewing, editing or any online
				// game shows current/final.
				if(playingGame && !isEitherOnline)
					turnLabel.setText(turnText);
				else
					turnLabel.setText(turnText + "/" + finalTurnText);
				
				if(disabled) {
					// In the disabled branch each control is only switched off, and only if
					// currently enabled; they come back on when interaction is re-enabled.
					if(passButton.isEnabled()) passButton.setEnabled(false);
					if(undoMoveButton.isEnabled()) undoMoveButton.setEnabled(false);
					if(redoMoveButton.isEnabled()) redoMoveButton.setEnabled(false);
					if(undoViewButton.isEnabled()) undoViewButton.setEnabled(false);
					if(redoViewButton.isEnabled()) redoViewButton.setEnabled(false);
					if(undoEditButton.isEnabled()) undoEditButton.setEnabled(false);
					if(redoEditButton.isEnabled()) redoEditButton.setEnabled(false);
					if(pauseButton.isEnabled()) pauseButton.setEnabled(false);
					if(resumeButton.isEnabled()) resumeButton.setEnabled(false);
					if(changePlayerButton.isEnabled()) changePlayerButton.setEnabled(false);
					if(editMenuItem != null && editMenuItem.isEnabled()) editMenuItem.setEnabled(false);
					if(setPlayersMenuItem != null && setPlayersMenuItem.isEnabled()) setPlayersMenuItem.setEnabled(false);
				}
				else {
					// Each button mirrors one field query; the three undo buttons share canUndo
					// and the three redo buttons share canRedo.
					boolean canPass = field.canPass();
					boolean canUndo = field.canUndo(); //undo
					boolean canRedo = field.canRedo(); //redo
					boolean canPlayGame = field.canPlayGame(); //resume
					boolean canStopPlayingGame = field.canStopPlayingGame(); //pause
					field.canBeginEdit();
					boolean canStopEditing = field.canEndEdit(); //stop edit
					boolean canChangePlayer = field.canChangePlayer(); //change player
					
					passButton.setEnabled(canPass);
					undoMoveButton.setEnabled(canUndo);
					redoMoveButton.setEnabled(canRedo);
					undoViewButton.setEnabled(canUndo);
					redoViewButton.setEnabled(canRedo);
					undoEditButton.setEnabled(canUndo);
					redoEditButton.setEnabled(canRedo);
					resumeButton.setEnabled(canPlayGame);
					pauseButton.setEnabled(canStopPlayingGame);
					stopEditButton.setEnabled(canStopEditing);
					changePlayerButton.setEnabled(canChangePlayer);
					// With interaction enabled, the edit and set-players entries are always
					// enabled; online games are handled when they are selected.
					if(editMenuItem != null)
						editMenuItem.setEnabled(true);
					if(setPlayersMenuItem != null)
						setPlayersMenuItem.setEnabled(true);
				}
				
				if(isSetup) {
					// During setup the mover sees a swap hint unless external, and all other step
					// labels are set to a single space.
					pStepsLeftLabel.setText(isExternal ? " " : "Drag to swap pieces");
					pStepsLeftTextLabel.setText(" ");
					oStepsLeftLabel.setText(" ");
					oStepsLeftTextLabel.setText(" ");
				}
				else {
					// Example: a local player with 3 steps left sees "Steps Left:" and "3". An
					// external mover during play gets spaces instead.
					pStepsLeftLabel.setText((isExternal && playingGame) ? " " : ((new StringBuilder()).append(stepsLeft).toString()));
					pStepsLeftTextLabel.setText((isExternal && playingGame) ? " " : "Steps Left:");
					oStepsLeftLabel.setText(" ");
					oStepsLeftTextLabel.setText(" ");
				}
				
				// The mover label has four play texts (setup or turn, gold or silver), otherwise
				// Viewing or Editing.
				if(playingGame) {
					if(isSetup) {
						if(playingGame && isGold)
							toMoveLabel.setText("Gold's Setup");
						else if(playingGame)
							toMoveLabel.setText("Silver's Setup");
					}
					else {
						if(isGold && playingGame)
							toMoveLabel.setText("Gold's Turn");
						else if(playingGame)
							toMoveLabel.setText("Silver's Turn");
					}
				}
				else {
					if(viewing)
						toMoveLabel.setText("Viewing Game");
					else
						toMoveLabel.setText("Editing Game");
				}
	}
	
	/**
	 * Returns false so touches are never consumed here and reach the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Other values than the step and capture effects, and muted sound, play nothing.
	 */
	public void playSound(int sound) {
		// The flag is checked first, so nothing plays while sound is off; matching effects play at
		// volume 1.0f.
		if(doesPlaySound) {
			if(sound == AnimBoard.STEP_SOUND_EFFECT)
				soundPlayer.play(soundPlayer.STEP_SOUND, 1.0f);
			else if(sound == AnimBoard.CAP_SOUND_EFFECT)
				soundPlayer.play(soundPlayer.CAP_SOUND, 1.0f);
		}
	}

}
