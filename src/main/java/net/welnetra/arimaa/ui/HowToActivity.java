/*
 * Runs an interactive Arimaa rules tutorial: one board with step-by-step slides of caption text,
 * which the user pages through with back and forward buttons. At creation, initSequence builds the
 * slide list by queueing setups and moves on an ArimaaField and recording the field's head
 * location for each slide. The slide data sits in four parallel lists, and rulesIdx selects the
 * current slide in all of them. forward and backward move the field to the recorded location,
 * reapply that slide's highlights and frozen-piece preference, and refresh the caption and button
 * states through updateUI. The field calls back through the Listener methods, which redraw the
 * view and play sounds on the main thread.
 */
package net.welnetra.arimaa.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.ArimaaField.Listener;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.Board.Player;
import net.welnetra.arimaa.core.board.EventBoard;
import net.welnetra.arimaa.core.board.EventBoard.Highlight;
import net.welnetra.arimaa.core.board.EventTree;
import net.welnetra.arimaa.core.board.GamePreferences;
import net.welnetra.arimaa.core.players.LocalPlayer;
import net.welnetra.arimaa.utils.Preferences;
import net.welnetra.arimaa.utils.SoundManager;
import net.welnetra.arimaa.utils.TextScaleLinearLayout;

public class HowToActivity extends ArimaaBoardActivity implements OnClickListener, Listener {

  private ArimaaView arimaaView;

  private ArimaaField field;
  /**
   * Caption for each slide, indexed like nodes; consecutive slides may repeat a caption so the
   * text stays put while the board changes.
   */
  private ArrayList<String> rulesText;
  /**
   * Board location for each slide, captured from getActiveHeadLoc while the sequence is built; its
   * size defines the number of slides and the upper bound for rulesIdx.
   */
  private ArrayList<EventTree.TreeLoc> nodes;
  /**
   * Per-slide value copied into the highlightFrozen game preference whenever that slide becomes
   * current.
   */
  private ArrayList<Boolean> highlightFrozen;
  /**
   * Per-slide extra square highlights, or null when the slide adds none; they are applied after
   * the field's highlights are cleared.
   */
  private ArrayList<ArrayList<Highlight>> extraHighlights;
  private TextView rulesView;

  /**
   * Index of the shown slide, kept between 0 and nodes.size() - 1 by forward and backward, and
   * used to read all four lists.
   */
  private int rulesIdx;
  private Button undoRulesButton;
  private Button redoRulesButton;
  private ToggleButton soundToggleButton;
  /**
   * Cached copy of the playSound preference, read in onStart and updated by the toggle, so
   * playSound avoids a preference lookup on every step.
   */
  private boolean doesPlaySound;

  /**
   * Handler bound to the main looper; every view change from updateUI and the field callbacks is
   * posted through it.
   */
  public final Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * Carries only the slide index across a configuration change; the field and the slide lists are
   * rebuilt in onCreate and replayed up to that index.
   */
  private static class RecreateState {
    int rulesIdx;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    SoundManager.setVolumeControlStream(this);
    setContentView(R.layout.rules);

    // Created before initSequence, which starts the field threads that can call playSound.
    soundPlayer = new SoundManager(this);
    arimaaView = (ArimaaView)findViewById(R.id.arimaaViewRules);
    // Turns off drawing outside the board in this view.
    arimaaView.setDisableOffBoardDrawing(true);
    rulesView = (TextView)findViewById(R.id.rulesBox);
    undoRulesButton = (Button)findViewById(R.id.undoRulesButton);
    redoRulesButton = (Button)findViewById(R.id.redoRulesButton);
    soundToggleButton = (ToggleButton)findViewById(R.id.soundToggleButton);

    // Must run before the restore loop below, because forward reads nodes, extraHighlights and
    // highlightFrozen, which initSequence fills.
    initSequence();

    rulesIdx = 0;
    int targetNodeIndex = 0;
    // Non-null only when the activity is recreated after a configuration change; it holds the
    // index saved in onRetainCustomNonConfigurationInstance.
    RecreateState restored = (RecreateState)getLastCustomNonConfigurationInstance();
    if(restored != null) {targetNodeIndex = restored.rulesIdx;}
    // Each forward(true) call moves one slide by skipping, without animation and without UI
    // updates. For example, a saved index of 5 gives five calls and ends with rulesIdx at 5.
    while(rulesIdx < targetNodeIndex) {
      forward(true);
    }

    // A single refresh after the replay sets the caption and the enabled state of the buttons for
    // the restored slide.
    updateUI();
    arimaaView.setField(field);
    arimaaView.scheduleRedraw();

    TextScaleLinearLayout mainLayout = (TextScaleLinearLayout)findViewById(R.id.txtscalelayout);
    // Registers the caption view so that the layout scales its text height.
    mainLayout.addViewToScaleHeight(rulesView);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Defaults to true when the preference has never been stored.
    doesPlaySound = Preferences.Shared.get(this).getBoolean("playSound", true);
    // The toggle shows the stored setting, as it does after a click.
    soundToggleButton.setChecked(doesPlaySound);
    soundToggleButton.setBackgroundDrawable(getResources().getDrawable(doesPlaySound ? R.drawable.volhigh : R.drawable.volmuted));
    GamePreferences prefs = GameActivity.loadGamePreferences(this);
    // The shown slide decides the frozen highlighting, as forward and backward set it.
    prefs.highlightFrozen = highlightFrozen.get(rulesIdx);
    // Replaces the field preferences with freshly loaded ones; only highlightFrozen is taken from
    // the current slide rather than from stored settings.
    field.setPreferences(prefs);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reattaches the listener removed in onPause; startThreadsIfNeeded restarts the threads that
    // onPause stopped, without starting them twice on the first resume after initSequence.
    field.setListener(this);
    field.startThreadsIfNeeded();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    //Make sure all the thinking threads on the field are stopped
    field.stopThreads();
    // Detached so that no callbacks reach this activity while it is paused.
    field.setListener(null);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Only the index is kept; the field and its threads are not carried over to the new instance.
    RecreateState s = new RecreateState();
    s.rulesIdx = rulesIdx;
    return s;
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();

    // Back skips straight to the earlier slide, while forward(false) animates to the next one.
    if(id == R.id.undoRulesButton)    {backward();}
    else if(id == R.id.redoRulesButton)    {forward(false);}
    else if(id == R.id.soundToggleButton)  {
      // The toggle has already flipped its checked state by the time this runs, so isChecked gives
      // the new setting that is stored and cached.
      boolean playSound = soundToggleButton.isChecked();
      soundToggleButton.setBackgroundDrawable(getResources().getDrawable(playSound ? R.drawable.volhigh : R.drawable.volmuted));
      Preferences.Shared.setBoolean(this,"playSound", playSound);
      doesPlaySound = playSound;
    }
    else if(id == R.id.quitButton)          {finish();}

    // Runs after every click, which also covers the sound toggle and quit cases.
    updateUI();
  }

  /**
   * Tutorial mode: this hook and the following overrides do nothing or return nothing, because no
   * real game or server connection is involved.
   */
  @Override
  public void showPlayGameDialog() {
    //nothing to do
  }

  @Override
  void doToast(String s, boolean isLong) {
    //nothing to do
  }

  /**
   * No gameroom connection exists in the tutorial, so callers of this method receive null.
   */
  GameroomClient.GameConnection getConnection() {
    return null;
  }

  @Override
  void showMakeDifferentMoveDialog(final Board.Player pla) {
    //nothing to do
  }

  /**
   * Reads the slide state on the calling thread and posts only the view changes to the main
   * looper, so it can be called from forward and backward as well as from click handlers.
   */
  public void updateUI() {
    final String text = rulesText.get(rulesIdx);
    final boolean z1 = (rulesIdx > 0);
    // The forward button is enabled only while a later slide exists; on the last slide rulesIdx
    // equals nodes.size() - 1 and this is false.
    final boolean canRedoRules = (rulesIdx < nodes.size() - 1);

    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        rulesView.setText(text);

        undoRulesButton.setEnabled(z1);
        redoRulesButton.setEnabled(canRedoRules);
      }});
  }

  /**
   * Queues a copy of the head board with the side to move and the step number replaced. This lets
   * a push or pull variant start as a new turn for the given player, after the previous
   * demonstration has already used steps.
   */
  private synchronized void queueResetBoardTurn(Player pla, int tid) {
    Board copy = field.getActiveHeadBoard().clone();
    copy.setPlayer(pla);
    // The tutorial always passes 0 here, so the copied position starts at the first step of a
    // turn.
    copy.setStepNum(tid);
    field.queueSetBoard(copy);
  }

  /**
   * Builds every slide. Each block adds one entry to each of the four parallel lists, so they
   * always have equal length, and records getActiveHeadLoc after the operations queued so far.
   * Queued moves use Arimaa step notation: a piece letter (uppercase for Gold, lowercase for
   * Silver), a square, then n/s/e/w for a step or x for a capture.
   */
  private void initSequence() {
    ArrayList<AnimBoard.Square> squares = ArimaaView.createSquares();
    ArrayList<AnimBoard.Piece> pieces = ArimaaView.createPieces();
    GamePreferences prefs = GameActivity.loadGamePreferences(this);
    // The field starts from an empty Board built from the view's square and piece sprites.
    EventBoard board = new EventBoard(squares,pieces,new Board(),prefs);
    // Both sides are local players, so no engine or network play drives the board; only the moves
    // queued here change it.
    field = new ArimaaField(board,new LocalPlayer("Gold"),new LocalPlayer("Silver"),prefs);
    arimaaView.setField(field);
    arimaaView.scheduleRedraw();
    field.setListener(this);
    // Threads are started before anything is queued, and the field listener is already set, so
    // redraws and sounds can flow during setup.
    field.startThreads();
    nodes = new ArrayList<EventTree.TreeLoc>();
    rulesText = new ArrayList<String>();
    highlightFrozen = new ArrayList<Boolean>();
    extraHighlights = new ArrayList<ArrayList<Highlight>>();

    // First slide: the title over the starting empty board.
    rulesText.add("How to Play Arimaa");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // Each piece placed on row 5 gets its own slide, so the caption lists one more piece type as
    // each one appears.
    field.queueMove("Eb5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant,");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Mc5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant, camel,");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Hd5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant, camel, horse,");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("De5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant, camel, horse, dog,");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Cf5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant, camel, horse, dog, cat,");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Rg5");
    rulesText.add("In Arimaa, there are 6 kinds of pieces. From strongest to weakest:\nElephant, camel, horse, dog, cat, rabbit.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    // A new empty Board followed by placements and queueEndSetup is the pattern used to start each
    // topic from a fresh position.
    field.queueSetBoard(new Board());
    field.queueMove("Rd4");
    field.queueEndSetup();

    rulesText.add("The goal is to get a rabbit to the opposite end of the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // Four north steps take the rabbit from d4 to d8; the next slide, with the same caption,
    // records the position after the goal.
    field.queueMove("Rd4n Rd5n Rd6n Rd7n");

    rulesText.add("The goal is to get a rabbit to the opposite end of the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueSetBoard(new Board());
    field.queueMove("He4");
    field.queueEndSetup();

    rulesText.add("Regardless of strength, pieces move only one step at a time, either left, right, forward, or backward.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("He4w Hd4e He4n He5s");

    rulesText.add("Regardless of strength, pieces move only one step at a time, either left, right, forward, or backward.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueSetBoard(new Board());
    field.queueMove("Re4");
    field.queueEndSetup();

    rulesText.add("Except for rabbits, which cannot step backward.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Re4w Rd4e Re4n");

    rulesText.add("Except for rabbits, which cannot step backward.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueSetBoard(new Board());
    field.queueMove("Ec5 cd5");
    field.queueEndSetup();

    rulesText.add("Stronger pieces can push weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("cd5e Ec5e");

    rulesText.add("Stronger pieces can push weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("Both steps of a push need not be in the same direction.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    // Resets the turn so that Gold can demonstrate a second push from the position the previous
    // push reached, without waiting for a Silver turn.
    queueResetBoardTurn(Player.GOLD,0);
    field.queueMove("ce5s Ed5e");
    rulesText.add("Both steps of a push need not be in the same direction.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    queueResetBoardTurn(Player.GOLD,0);
    field.queueMove("ce4e Ee5s");
    rulesText.add("Both steps of a push need not be in the same direction.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());
    field.queueMove("Ec5 cd5");
    field.queueEndSetup();

    rulesText.add("Similarly, stronger pieces can pull weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Ec5s cd5w");

    rulesText.add("Similarly, stronger pieces can pull weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    queueResetBoardTurn(Player.GOLD,0);
    field.queueMove("Ec4e cc5s");
    rulesText.add("Similarly, stronger pieces can pull weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    queueResetBoardTurn(Player.GOLD,0);
    field.queueMove("Ed4e cc4e");
    rulesText.add("Similarly, stronger pieces can pull weaker opposing pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());

    rulesText.add("To begin the game, players set up their pieces on the first two rows in any desired arrangement.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // Gold's setup fills rows 1 and 2; Silver's setup on rows 7 and 8 follows as a separate slide.
    field.queueMove("Ra1 Rb1 Rc1 Dd1 Ce1 Rf1 Rg1 Rh1 Ra2 Hb2 Cc2 Md2 Ee2 Df2 Hg2 Rh2");
    rulesText.add("To begin the game, players set up their pieces on the first two rows in any desired arrangement.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("ra7 hb7 dc7 ed7 he7 df7 mg7 rh7 ra8 cb8 rc8 rd8 ce8 rf8 rg8 rh8");
    field.queueEndSetup();

    rulesText.add("To begin the game, players set up their pieces on the first two rows in any desired arrangement.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Ee2n Hg2n Ra2n Md2e");
    // queuePass ends the turn after the steps, so the next queued move belongs to the other
    // player.
    field.queuePass();
    rulesText.add("Each turn, players can make up to 4 steps in any desired combination.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("ed7s ed6w ec6s hb7s");
    field.queuePass();
    rulesText.add("Each turn, players can make up to 4 steps in any desired combination.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Hb2n Ee3n Ee4n Ee5n");
    field.queuePass();
    rulesText.add("Each turn, players can make up to 4 steps in any desired combination.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("mg7s rg8s");
    field.queuePass();
    rulesText.add("Fewer than 4 steps is fine, as long as the board position changes.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // A step and a push by Gold, placed on the slide that explains a move may use fewer than four
    // steps.
    field.queueMove("Ee6s he7s Ee5s he6s");
    field.queuePass();
    rulesText.add("Pushes and pulls take two steps each.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("ec5s ec4w Hb3e eb4s");
    field.queuePass();
    rulesText.add("Pushes and pulls take two steps each.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Me2n Hc3n Ee4w he5s");
    field.queuePass();
    rulesText.add("Pushes and pulls take two steps each.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());

    rulesText.add("There are 4 trap squares on the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // This slide marks the traps on an otherwise unchanged position.
    ArrayList<Highlight> highlights = new ArrayList<Highlight>();
    highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR,18));
    highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR,21));
    highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR,42));
    highlights.add(new Highlight(Highlight.HIGHLIGHT_ERROR,45));
    rulesText.add("There are 4 trap squares on the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(highlights);

    // Placements for the capture demonstrations: pieces beside the trap and the defenders used in
    // the later slides.
    field.queueMove("Rc5 Ef7 Rf5 Cg6 Hc2 ed2 mg2 Rg3 Mf3");
    field.queueEndSetup();

    rulesText.add("If a piece steps on a trap square with no friendly adjacent pieces, it gets captured.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    // The x step records the capture that follows when the rabbit reaches the undefended trap.
    field.queueMove("Rc5n Rc6x");

    rulesText.add("If a piece steps on a trap square with no friendly adjacent pieces, it gets captured.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Rf5n");

    highlights = new ArrayList<Highlight>();
    // These use HIGHLIGHT_NORMAL rather than the error highlight of the trap slide, and are
    // attached to the defended-trap slide below.
    highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL,46));
    highlights.add(new Highlight(Highlight.HIGHLIGHT_NORMAL,53));
    rulesText.add("As long as there are other friendly pieces defending the trap, the piece is fine.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(highlights);
    field.queueMove("Ef7n Cg6e Rf6x");
    field.queuePass();

    rulesText.add("But if they all step away, the piece on the trap is captured.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("You can use this to capture opposing pieces by pushing or pulling.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Hc2n Hc3x ed2w");

    rulesText.add("You can use this to capture opposing pieces by pushing or pulling.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("mg2s Rg3s Mf3x");

    rulesText.add("You can use this to capture opposing pieces by pushing or pulling.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());
    field.queueMove("ee5 Rd5 He3 Re2 cd7");
    field.queueEndSetup();

    rulesText.add("Pieces are \"frozen\" when next to a stronger opposing piece. Frozen pieces cannot move.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    rulesText.add("Pieces are \"frozen\" when next to a stronger opposing piece. Frozen pieces cannot move.");
    nodes.add(field.getActiveHeadLoc());
    // From here, the frozen-piece slides turn on highlightFrozen, so the field marks frozen pieces
    // while they are shown.
    highlightFrozen.add(true);
    extraHighlights.add(null);
    field.queueMove("He3n");

    rulesText.add("Pieces are \"frozen\" when next to a stronger opposing piece. Frozen pieces cannot move.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);

    rulesText.add("But pieces are only frozen when there are no friendly adjacent pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);
    field.queueMove("Re2n");

    rulesText.add("But pieces are only frozen when there are no friendly adjacent pieces.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);

    rulesText.add("So adding another friendly piece allows a frozen piece to move again.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);
    field.queueMove("He4w");

    rulesText.add("So adding another friendly piece allows a frozen piece to move again.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);
    field.queueMove("Rd5n");

    rulesText.add("So adding another friendly piece allows a frozen piece to move again.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(true);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());

    field.queueMove("Ra1 Rf2 Re4 Ec4 Cd2 Dg3 eg4 mb7 rd7 rf8 dg6 rh8");
    field.queueEndSetup();

    rulesText.add("As mentioned earlier, you win if one of your rabbits reaches the opposite end of the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);
    field.queueMove("Re4n Re5n Re6n Re7n");

    rulesText.add("As mentioned earlier, you win if one of your rabbits reaches the opposite end of the board.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("This is called a \"goal\".");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("Much less commonly, you can win by capturing all of the opponent's rabbits. (\"elimination\")");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("Or if the opponent has no legal moves. (\"immobilization\")");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());

    field.queueMove("rf7 he6 Ce7 Ef5 ee3 Mg3 Rf2 dh3");
    field.queueEndSetup();

    rulesText.add("Lastly, to prevent endless repetition in certain board positions...");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    // The same two turns are queued twice, so the position and side to move come back, which
    // builds the repetition the following captions describe.
    field.queueMove("Ef5w Ee5e he6s Ce7s");
    field.queuePass();
    field.queueMove("ee3n Ce6n he5n ee4s");
    field.queuePass();
    field.queueMove("Ef5w Ee5e he6s Ce7s");
    field.queuePass();
    field.queueMove("ee3n Ce6n he5n ee4s");
    field.queuePass();

    rulesText.add("Lastly, to prevent endless repetition in certain board positions...");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    rulesText.add("It is illegal to make any move that repeats the same board position plus player-to-move a third time.");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

    field.queueSetBoard(new Board());

    // Final slide; its index equals nodes.size() - 1, which disables the forward button.
    rulesText.add("That's it!");
    nodes.add(field.getActiveHeadLoc());
    highlightFrozen.add(false);
    extraHighlights.add(null);

  }

  /**
   * Advances one slide when a later one exists. With temporary true, as in the restore loop of
   * onCreate, it jumps to the location with no caption update or animation; otherwise it refreshes
   * the caption first and then animates to the next location.
   */
  private synchronized void forward(boolean temporary) {
    if(rulesIdx < nodes.size()-1) {
      rulesIdx += 1;
      // Highlights from the previous slide are cleared before this slide's own highlights are
      // added, so highlights never carry over between slides.
      field.clearHighlights();
      ArrayList<Highlight> highlights = extraHighlights.get(rulesIdx);
      if(highlights != null) {
        for(EventBoard.Highlight h: highlights) {
          field.addHighlight(h);
        }
      }
      // A clone is changed and set, rather than the object returned by getPreferences, and only
      // highlightFrozen differs from the current preferences.
      GamePreferences prefs = field.getPreferences().clone();
      prefs.highlightFrozen = highlightFrozen.get(rulesIdx);
      field.setPreferences(prefs);
      if(temporary)
        field.skipTo(nodes.get(rulesIdx));
      else {
        updateUI();
        field.animateTo(nodes.get(rulesIdx));
        arimaaView.scheduleRedraw();
      }
    }
  }
  /**
   * Steps back one slide and always skips without animation, since replaying moves backward is not
   * shown. It applies the same highlight and preference steps as forward before moving the field.
   */
  private synchronized void backward() {
    if(rulesIdx > 0) {
      rulesIdx -= 1;
      field.clearHighlights();
      ArrayList<Highlight> highlights = extraHighlights.get(rulesIdx);
      if(highlights != null) {
        for(EventBoard.Highlight h: highlights) {
          field.addHighlight(h);
        }
      }
      GamePreferences prefs = field.getPreferences().clone();
      prefs.highlightFrozen = highlightFrozen.get(rulesIdx);
      field.setPreferences(prefs);
      updateUI();
      field.skipTo(nodes.get(rulesIdx));
    }
  }

  @Override
  public void fieldAnimated() {
    // Field callbacks only schedule a redraw, posted to the main looper so the view is touched on
    // the UI thread whichever thread calls.
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        arimaaView.scheduleRedraw();
      }});
  }

  @Override
  public void fieldStateChanged() {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        arimaaView.scheduleRedraw();
      }});
  }

  @Override
  public void gameStateChanged() {
    // A game state change needs only a redraw here, the same as a field change.
    fieldStateChanged();
  }

  /**
   * Created in onCreate; it is read by the runnables posted from playSound.
   */
  private SoundManager soundPlayer;
  @Override
  public void playSound(int sound) {
    if(doesPlaySound) {
      // Copied into a final local so the anonymous runnables can capture it.
      final SoundManager soundPlayer = this.soundPlayer;
      // Only the step and capture effects are mapped to sounds; any other value, and every value
      // while sound is off, plays nothing.
      if(sound == AnimBoard.STEP_SOUND_EFFECT)
        uiHandler.post(new Runnable() {@Override public void run() {soundPlayer.play(soundPlayer.STEP_SOUND, 1.0f);}});
      else if(sound == AnimBoard.CAP_SOUND_EFFECT)
        uiHandler.post(new Runnable() {@Override public void run() {soundPlayer.play(soundPlayer.CAP_SOUND, 1.0f);}});
    }
  }

  /**
   * Messages from the field are not shown in the tutorial.
   */
  @Override
  public void reportMessage(String message) {
  }

  /**
   * Goal positions in the slides may produce a winner report, which the tutorial ignores so that
   * paging can go on.
   */
  @Override
  public void reportWinner(net.welnetra.arimaa.core.board.Board.Player playerThatWon, String reason) {
  }
}
