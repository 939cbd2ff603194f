/*
 * Draws an Arimaa board and its pieces on a SurfaceView and turns touches into board-space
 * coordinates for an ArimaaField. Board bitmaps and piece graphics load once into static caches
 * that every instance shares. A background RedrawThread, started when the surface is created and
 * joined when it is destroyed, calls redrawNow whenever scheduleRedraw sets its flag. render
 * copies the field's squares, pieces and highlights while holding the view and field locks, then
 * draws a mode-coloured gradient, the board image, the highlights and the pieces.
 * _computeScaleAndOffsets maps the field's space bounds to pixels, and getBounds and getRectBounds
 * use that mapping both for drawing and, in reverse, for touch input.
 */
package net.welnetra.arimaa.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;

import net.welnetra.arimaa.R;
import net.welnetra.arimaa.core.board.AnimBoard;
import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.Board;
import net.welnetra.arimaa.core.board.EventBoard;

/**
 * Holds the view's own lock (synchronized methods) for field and option state; the field's own
 * lock is taken inside it for game queries.
 */
public class ArimaaView extends SurfaceView implements SurfaceHolder.Callback {
  /**
   * Capture squares are drawn at half the size of a main-board square.
   */
  private static final double CAP_SCALE     = 0.5;
  private static final double MAIN_BOARD_SCALE = 1.0;
  /**
   * Upper limit in pixels for one board square, so large screens do not get oversized squares.
   */
  private static final int MAX_PIXEL_SCALE  = 222;
  /**
   * Board-space extent used for mirroring: 8 columns wide and 9.3 tall, which is a capture row at
   * the top, 8 board rows offset by 0.65, and a capture row at the bottom.
   */
  private static final double SQUARES_WIDTH  = 8.0;
  private static final double SQUARES_HEIGHT = 9.3;

  /**
   * Valid ranges for setBoardGraphicChoice and setPieceGraphicChoice; they must match the first
   * dimension of the board and piece image caches.
   */
  public static final int NUMBOARDGRAPHICS = 2;
  public static final int NUMPIECEGRAPHICS = 3;
  private int boardGraphicChoice;
  private int pieceGraphicChoice;

  /**
   * Each static cache has its own lock, so the first instance loads the images and later instances
   * reuse the same arrays.
   */
  private static final Object cachedBoardImgLock = new Object();
  private static Bitmap[]   cachedBoardImg     = null;
  private static final Object cachedPieceImgLock = new Object();
  /**
   * Indexed as [piece graphic set][owner ordinal][piece ordinal]; entries are Bitmap or Picture
   * objects, or null.
   */
  private static Object[][][] cachedPieceImgs  = null;
  private static Bitmap loadBitmap(final Resources res, final int resid) {
    return BitmapFactory.decodeResource(res,resid);
  }
  /**
   * Returns null when the resource fails to parse; drawPiece skips null graphics, so that piece is
   * simply not drawn.
   */
  private static Picture loadSVG(final Resources res, final int resid) {
    Picture svgPic = null;
    try {
      final SVG svg = SVG.getFromResource(res,resid);
      svgPic = svg.renderToPicture();
    } catch(final SVGParseException exc) {}
    return svgPic;
  }

  /**
   * Loads on the first call only; every later call, from any instance, returns the same array.
   */
  private static Bitmap[] initBoardImg(final Resources res) {
    synchronized(cachedBoardImgLock) {
      if(cachedBoardImg == null) {
        cachedBoardImg = new Bitmap[] {
                                loadBitmap(res,R.drawable.boardmarbletiled),
                                loadBitmap(res,R.drawable.boardstone),
        };
      }
      return cachedBoardImg;
    }
  }
  /**
   * Set 0 holds bitmaps and sets 1 and 2 hold SVGs rendered to Pictures; in each owner row slot 0
   * is null, so a piece whose ordinal is 0 draws nothing.
   */
  private static Object[][][] initPieceImgs(final Resources res) {
    synchronized(cachedPieceImgLock) {
      if(cachedPieceImgs == null) {
        cachedPieceImgs = new Object[][][] {
                            new Object[][] {
                                new Object[] {
                                    null,
                                    loadBitmap(res,R.drawable.gamesilverrabbit),
                                    loadBitmap(res,R.drawable.gamesilvercat),
                                    loadBitmap(res,R.drawable.gamesilverdog),
                                    loadBitmap(res,R.drawable.gamesilverhorse),
                                    loadBitmap(res,R.drawable.gamesilvercamel),
                                    loadBitmap(res,R.drawable.gamesilverelephant),
                                },
                                new Object[] {
                                    null,
                                    loadBitmap(res,R.drawable.gamegoldrabbit),
                                    loadBitmap(res,R.drawable.gamegoldcat),
                                    loadBitmap(res,R.drawable.gamegolddog),
                                    loadBitmap(res,R.drawable.gamegoldhorse),
                                    loadBitmap(res,R.drawable.gamegoldcamel),
                                    loadBitmap(res,R.drawable.gamegoldelephant),
                                },
                            },
                            new Object[][] {
                                new Object[] {
                                    null,
                                    loadSVG(res,R.drawable.gamesilverrabbit2),
                                    loadSVG(res,R.drawable.gamesilvercat2),
                                    loadSVG(res,R.drawable.gamesilverdog2),
                                    loadSVG(res,R.drawable.gamesilverhorse2),
                                    loadSVG(res,R.drawable.gamesilvercamel2),
                                    loadSVG(res,R.drawable.gamesilverelephant2),
                                },
                                new Object[] {
                                    null,
                                    loadSVG(res,R.drawable.gamegoldrabbit2),
                                    loadSVG(res,R.drawable.gamegoldcat2),
                                    loadSVG(res,R.drawable.gamegolddog2),
                                    loadSVG(res,R.drawable.gamegoldhorse2),
                                    loadSVG(res,R.drawable.gamegoldcamel2),
                                    loadSVG(res,R.drawable.gamegoldelephant2),
                                },
                            },
                            new Object[][] {
                                new Object[] {
                                    null,
                                    loadSVG(res,R.drawable.gamesilverrabbit3),
                                    loadSVG(res,R.drawable.gamesilvercat3),
                                    loadSVG(res,R.drawable.gamesilverdog3),
                                    loadSVG(res,R.drawable.gamesilverhorse3),
                                    loadSVG(res,R.drawable.gamesilvercamel3),
                                    loadSVG(res,R.drawable.gamesilverelephant3),
                                },
                                new Object[] {
                                    null,
                                    loadSVG(res,R.drawable.gamegoldrabbit3),
                                    loadSVG(res,R.drawable.gamegoldcat3),
                                    loadSVG(res,R.drawable.gamegolddog3),
                                    loadSVG(res,R.drawable.gamegoldhorse3),
                                    loadSVG(res,R.drawable.gamegoldcamel3),
                                    loadSVG(res,R.drawable.gamegoldelephant3),
                                },
                            },
        };
      }
      return cachedPieceImgs;
    }
  }
  /**
   * Per-instance references to the shared static caches.
   */
  private Bitmap[]   boardImg;
  private Object[][][] pieceImgs;

  /**
   * Background gradient colours: normal for play, VIEW for viewing and EDIT for editing, each with
   * a darker variant used by board graphic 1.
   */
  private static final int GOLD_COLOR       = Color.rgb(255,200, 80);
  private static final int SILV_COLOR       = Color.rgb(175,165,195);
  private static final int GOLD_VIEW_COLOR  = Color.rgb(225,175,115);
  private static final int SILV_VIEW_COLOR  = Color.rgb(190,160,180);
  private static final int GOLD_EDIT_COLOR  = Color.rgb(200,210,110);
  private static final int SILV_EDIT_COLOR  = Color.rgb(165,190,175);
  private static final int DARK_GOLD_COLOR  = Color.rgb(150,110, 40);
  private static final int DARK_SILV_COLOR  = Color.rgb(100,90, 115);
  private static final int DARK_GOLD_VIEW_COLOR  = Color.rgb(130,100,65);
  private static final int DARK_SILV_VIEW_COLOR  = Color.rgb(115, 85,105);
  private static final int DARK_GOLD_EDIT_COLOR  = Color.rgb(110,115,60);
  private static final int DARK_SILV_EDIT_COLOR  = Color.rgb( 90,115,100);
  /**
   * Translucent fills (alpha 96) laid over highlighted squares; render picks red, white or green
   * from the highlight's colour code.
   */
  private static final Paint   HIGHLIGHT_PAINT_WHITE;
  private static final Paint   HIGHLIGHT_PAINT_GREEN;
  private static final Paint   HIGHLIGHT_PAINT_RED;
  static {
    (HIGHLIGHT_PAINT_WHITE = new Paint()).setColor(Color.argb(96,255,255,255));
    HIGHLIGHT_PAINT_WHITE.setStyle(Paint.Style.FILL);
    (HIGHLIGHT_PAINT_GREEN = new Paint()).setColor(Color.argb(96,127,255,127));
    HIGHLIGHT_PAINT_GREEN.setStyle(Paint.Style.FILL);
    (HIGHLIGHT_PAINT_RED   = new Paint()).setColor(Color.argb(96,255,127,127));
    HIGHLIGHT_PAINT_RED.setStyle(Paint.Style.FILL);
  }

  /**
   * Replaced under the view lock when the surface is created or destroyed; a thread exits once
   * this no longer refers to it.
   */
  private RedrawThread redrawThread;

  /**
   * Coalesces redraw requests: any number of scheduleRedraw calls made while a frame is drawn
   * produce at most one more frame.
   */
  private static class RedrawThread extends Thread {
    /**
     * Pause in milliseconds after each frame, which caps redraws at about 50 per second.
     */
    private static final int REDRAW_DELAY = 20;

    ArimaaView view;
    /**
     * Starts true so the first frame is drawn as soon as the thread runs; scheduleRedraw sets it
     * and notifies.
     */
    public boolean redrawAgain;
    /**
     * Set by surfaceDestroyed under this thread's lock, followed by notifyAll so a waiting thread
     * wakes and returns.
     */
    public boolean killed;

    public RedrawThread(final ArimaaView view) {
      this.view = view;
      this.redrawAgain = true;
      this.killed = false;
    }

    @Override
    public void run() {
      // The flags are read and written only under the thread's own lock; drawing happens outside
      // it so scheduleRedraw never blocks on a frame.
      for(;;) {
        synchronized(this) {
          // A thread that is no longer the view's current one stops, even if it was never killed.
          if(killed || view.redrawThread != this) {
            return;
          }
          // With no pending request the thread sleeps until notified, then loops to recheck the
          // kill and replacement conditions.
          if(!redrawAgain) {
            try {
              this.wait();
            } catch(final Exception exc) {}
            continue;
          }
          // Cleared before drawing, so a request that arrives during redrawNow sets it again and
          // triggers one more frame.
          redrawAgain = false;
          if(killed) {
            return;
          }
        }
        view.redrawNow();
        try {
          // An interrupted sleep is ignored; the loop just continues.
          Thread.sleep(REDRAW_DELAY);
        } catch(final Exception exc) {}
      }
    }
  }

  public ArimaaView(final Context c) {
    super(c);
    initView(c);
  }
  public ArimaaView(final Context c, final AttributeSet a) {
    super(c, a);
    initView(c);
  }
  public ArimaaView(final Context c, final AttributeSet a, final int defs) {
    super(c, a, defs);
    initView(c);
  }

  private ArimaaField field;
  private boolean disableOffBoardDrawing;
  private boolean disableBoardTouching;
  private ArimaaBoardActivity parent;

  /**
   * Shared setup for all three constructors: the parent activity is kept only when the context is
   * an ArimaaBoardActivity, and both graphic choices start at set 0.
   */
  private void initView(final Context c) {
    this.parent  = null;
    if(c instanceof ArimaaBoardActivity) {
      this.parent = (ArimaaBoardActivity)c;
    }
    final Resources res = getResources();
    boardImg         = initBoardImg(res);
    pieceImgs        = initPieceImgs(res);
    boardGraphicChoice = 0;
    pieceGraphicChoice = 0;
    // Registers for the surface callbacks that start and stop the redraw thread.
    getHolder().addCallback(this);
    this.setFocusable(true);
  }

  /**
   * Id of the last piece seen being dragged; it keeps being drawn on top in later frames until
   * another piece is dragged.
   */
  private int pieceOnTopId = -1;

  /**
   * Builds 96 squares in order: 16 silver capture squares, 64 board squares, then 16 gold capture
   * squares.
   */
  public static ArrayList<AnimBoard.Square> createSquares() {
    final ArrayList<AnimBoard.Square> squares = new ArrayList<AnimBoard.Square>();
    for(int x = 0; x < 16; x++) {
      // Capture squares sit half a unit apart, with centres at x = 0.25, 0.75, … 7.75, on a row
      // centred at y = 0.25.
      squares.add(new AnimBoard.Square(x/2.0+0.25, 0.25,     CAP_SCALE,  Board.Player.SILV, x, 64, 16));
    }
    for(int y = 0; y < 8; y++) {
      for(int x = 0; x < 8;  x++) {
        // Board squares are centred at x + 0.5 and y + 1.15; the rank argument is 7 - y, so the
        // top screen row y = 0 gets rank 7. Mirroring with reverseY maps row y to row 7 - y, for
        // example 9.3 - 1.15 = 8.15.
        squares.add(new AnimBoard.Square(   x+0.5, y+0.5+0.65, MAIN_BOARD_SCALE, x, 7-y, 8, 8));
      }
    }
    for(int x = 0; x < 16; x++) {
      // Gold capture row is centred at y = 9.05, which reverseY maps to 0.25, so the two capture
      // rows swap places when the board is flipped.
      squares.add(new AnimBoard.Square(x/2.0+0.25, 9.05,     CAP_SCALE, Board.Player.GOLD, x, 64, 16));
    }
    return squares;
  }

  /**
   * One piece for each of the 32 starting entries, with the list index as the piece's id.
   */
  public static ArrayList<AnimBoard.Piece> createPieces() {
    final ArrayList<AnimBoard.Piece> pieces = new ArrayList<AnimBoard.Piece>();
    for(int i = 0; i < 32; i++) {
      pieces.add(new AnimBoard.Piece(Board.STARTING_PLAS[i], Board.STARTING_PIECES[i], i));
    }
    return pieces;
  }

  public synchronized void setField(final ArimaaField field) {
    this.field = field;
  }

  public synchronized void setDisableOffBoardDrawing(final boolean disable) {
    this.disableOffBoardDrawing = disable;
  }

  public synchronized void setDisableBoardTouching(boolean disable) {
    this.disableBoardTouching = disable;
  }

  /**
   * An out-of-range choice is ignored and the current choice kept; the piece setter works the same
   * way.
   */
  public synchronized void setBoardGraphicChoice(int choice) {
    if(choice >= 0 && choice < NUMBOARDGRAPHICS) {
      boardGraphicChoice = choice;
    }
  }
  public synchronized void setPieceGraphicChoice(int choice) {
    if(choice >= 0 && choice < NUMPIECEGRAPHICS) {
      pieceGraphicChoice = choice;
    }
  }

  /**
   * Starts a fresh redraw thread for each new surface; the assert expects surfaceDestroyed to have
   * cleared the previous one.
   */
  @Override
  public synchronized void surfaceCreated(SurfaceHolder holder) {
    assert(redrawThread == null);
    redrawThread = new RedrawThread(this);
    redrawThread.start();
  }

  /**
   * Detaches the thread under the view lock first, so scheduleRedraw can no longer reach it, then
   * kills it under the thread's lock.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    RedrawThread thread;
    synchronized(this) {
      thread = redrawThread;
      redrawThread = null;
    }
    if(thread != null) {
      synchronized(thread) {
        thread.killed = true;
        thread.notifyAll();
      }
      boolean success = false;
      // Joins until it succeeds, retrying after interrupts, so no thread can still be drawing once
      // the surface is gone.
      while(!success) {
        try {
          thread.join();
          success = true;
        } catch(InterruptedException exc) {}
      }
    }
  }

  /**
   * Any size or format change redraws, since the scale and offsets depend on the view size.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    scheduleRedraw();
  }

  /**
   * Always returns true to consume the event; with no field or with touching disabled the event is
   * dropped.
   */
  @Override
  public synchronized boolean onTouchEvent(final MotionEvent e) {
    if(field == null || disableBoardTouching) {
      return true;
    }
    final ScaleAndOffsets s = _computeScaleAndOffsets();
    // The touch point is moved up by pixelScale/24 pixels, capped at 3; for example a 48-pixel
    // square gives 2 pixels and anything from 72 pixels up gives 3.
    final double upShift = Math.min(s.pixelScale/24.0,3.0);
    double x = (e.getX() - s.xOffset) / ((double)s.pixelScale);
    double y = (e.getY() - upShift - s.yOffset) / ((double)s.pixelScale);
    // Touches are mirrored with reverseX and reverseY when the board is drawn reversed, so the
    // field always receives coordinates in its own orientation.
    if(s.doReverse) {
      x = reverseX(x);
      y = reverseY(y);
    }
    if(field != null) {
      synchronized(field) {
        // In a human-versus-human game with board flipping on, touching the board while a redo is
        // possible (outside setup) opens the make-different-move dialog instead of passing the
        // touch on.
        if(field.getPreferences().flipBoardHvH &&
            field.isBoardUnder(x,y) &&
            !field.getGoldPla().isExternal() && 
            !field.getSilvPla().isExternal() && 
            field.playingGame() && field.canRedo() &&
            !field.getBoard().isSetup()) {
          parent.showMakeDifferentMoveDialog  (field.getBoard().getPlayer());
          return true;
        }
        // Outside a game, a touch on the board that could start one opens the play dialog instead.
        if(!field.playingGame() && field.isBoardUnder(x,y) &&
            field.canPlayGame()) {
          parent.showPlayGameDialog();
          return true;
        }
      }
    }
    // Each down, move or up action goes to the matching field handler, followed by a redraw
    // request; other actions are ignored.
    if(e.getAction() == MotionEvent.ACTION_DOWN) {
      field.mousePressed(x,y);
      scheduleRedraw();
    }
    if(e.getAction() == MotionEvent.ACTION_MOVE) {
      field.mouseDragged(x,y);
      scheduleRedraw();
    }
    if(e.getAction() == MotionEvent.ACTION_UP) {
      field.mouseReleased(x,y);
      scheduleRedraw();
    }
    return true;
  }

  /**
   * Safe to call from any thread: the thread reference is read under the view lock and the flag is
   * set under the thread's lock. It does nothing while there is no surface.
   */
  public void scheduleRedraw() {
    RedrawThread thread;
    synchronized(this) {
      thread = redrawThread;
    }
    if(thread != null) {
      synchronized(thread) {
        thread.redrawAgain = true;
        thread.notifyAll();
      }
    }
  }

  /**
   * Called from the redraw thread; it draws one complete frame onto the surface.
   */
  public void redrawNow() {
    Canvas c     = null;
    final SurfaceHolder h = getHolder();
    try {
      // lockCanvas can return null when the surface is not ready, in which case nothing is drawn.
      c = h.lockCanvas();
      if(c != null) {
        synchronized(h) {
          render(c);
        }
      }
    } finally {
      // Posting in finally releases the canvas even if render throws.
      if(c != null) {
        h.unlockCanvasAndPost(c);
      }
    }

  }

  /**
   * Requires field to be non-null. Example: with no padding, a 480 × 800 view and field bounds 0–8
   * by 0–9.3, xScale = floor(480 / 8.2) = 58 and yScale = floor(800 / 9.3) = 86.
   */
  private synchronized ScaleAndOffsets _computeScaleAndOffsets() {
    final int xPixelSize = getWidth()  - getPaddingLeft() - getPaddingRight();
    final int yPixelSize = getHeight() - getPaddingTop()  - getPaddingBottom();
    final double xSpaceMin = field.getXMinSpaceBound();
    final double ySpaceMin = field.getYMinSpaceBound();
    final double xSpaceMax = field.getXMaxSpaceBound();
    final double ySpaceMax = field.getYMaxSpaceBound();
    final double xSpaceSize = xSpaceMax - xSpaceMin;
    final double ySpaceSize = ySpaceMax - ySpaceMin;
    // The 0.2 extra units leave some horizontal margin around the board.
    int xScale = (int)Math.floor(xPixelSize / (xSpaceSize+0.2));
    int yScale = (int)Math.floor(yPixelSize / ySpaceSize       );
    final ScaleAndOffsets s = new ScaleAndOffsets();
    // The smaller scale wins so the whole space fits; in the example pixelScale is 58.
    s.pixelScale = xScale < yScale ? xScale : yScale;
    if(s.pixelScale > MAX_PIXEL_SCALE) {
      s.pixelScale = MAX_PIXEL_SCALE;
    }
    // Centres the space in the view: xOffset = (480 - 464) / 2 = 8 and yOffset = (800 - 539) / 2 =
    // 130 with integer division.
    s.xOffset = (xPixelSize - (int)Math.round(s.pixelScale*xSpaceSize)) / 2;
    s.yOffset = (yPixelSize - (int)Math.round(s.pixelScale*ySpaceSize)) / 2;
    // Captured once per computation so that drawing and touch mapping in the same pass agree on
    // the orientation.
    s.doReverse = shouldReversePlayers();
    return s;
  }

  /**
   * False when there is no field; otherwise the field decides.
   */
  public synchronized boolean shouldReversePlayers() {
    return field == null ? false : field.shouldReversePlayersWhenDrawing();
  }

  /**
   * Mirror a coordinate across the 8 × 9.3 space; for example x = 0.25 becomes 7.75 and y = 0.25
   * becomes 9.05.
   */
  public static double reverseX(final double spaceX) { return SQUARES_WIDTH  - spaceX; }
  public static double reverseY(final double spaceY) { return SQUARES_HEIGHT - spaceY; }

  /**
   * Pixel size of one board unit, the pixel offset of space (0, 0), and whether to mirror, all as
   * computed by _computeScaleAndOffsets.
   */
  public static class ScaleAndOffsets {
    int pixelScale;
    int xOffset;
    int yOffset;
    boolean doReverse;
  }
  /**
   * Maps a rectangle given by space edges to pixels; mirroring swaps the edges, so the right edge
   * becomes the left one.
   */
  public static Rect getRectBounds(final double leftD, final double topD, 
      final double rightD, final double bottomD,
      final ScaleAndOffsets s) {
    Rect dest;
    // This branch maps the edges unchanged; the else branch mirrors them. The board rectangle (0,
    // 0.65)–(8, 8.65) mirrors onto itself, since 8 - 8 = 0 and 9.3 - 8.65 = 0.65.
    if(s.doReverse) {
      final int left = (int)Math.round(s.pixelScale*leftD   + s.xOffset);
      final int right = (int)Math.round(s.pixelScale*rightD  + s.xOffset);
      final int top = (int)Math.round(s.pixelScale*topD + s.yOffset);
      final int bottom = (int)Math.round(s.pixelScale*bottomD+ s.yOffset);
      dest = new Rect(left,top,right,bottom);
    } else {
      final int left = (int)Math.round(s.pixelScale*(reverseX(rightD) ) + s.xOffset);
      final int right = (int)Math.round(s.pixelScale*(reverseX(leftD)  ) + s.xOffset);
      final int top = (int)Math.round(s.pixelScale*(reverseY(bottomD)) + s.yOffset);
      final int bottom = (int)Math.round(s.pixelScale*(reverseY(topD   )) + s.yOffset);
      dest = new Rect(left,top,right,bottom);
    }
    return dest;
  }

  /**
   * Returns a square of pixels centred on a space point, whose side is the unit size reduced by
   * scale; pieces and squares give their centre coordinates here.
   */
  public static Rect getBounds(final double spaceX_, final double spaceY_, final double scale, final ScaleAndOffsets s) {
    // Example with pixelScale 58: scale 1.0 gives shrink 0 and side 58; scale 0.5 gives shrink
    // (int)14.5 = 14 and side 58 - 28 = 30.
    int pixelShrink = (int)(s.pixelScale*(1-scale)/2);
    if(pixelShrink > s.pixelScale/2) {
      pixelShrink = s.pixelScale/2;
    }
    final int newPixelScale = s.pixelScale - 2*pixelShrink;
    double spaceX = spaceX_, spaceY = spaceY_;
    if(s.doReverse) {
      spaceX = reverseX(spaceX);
      spaceY = reverseY(spaceY);
    }
    // newPixelScale/2 is integer division, so an odd side loses one pixel; the rectangle spans the
    // centre ±15 pixels in the 0.5 example.
    final int left = (int)Math.round(s.pixelScale*spaceX + s.xOffset - newPixelScale/2);
    final int right = (int)Math.round(s.pixelScale*spaceX + s.xOffset + newPixelScale/2);
    final int top = (int)Math.round(s.pixelScale*spaceY + s.yOffset - newPixelScale/2);
    final int bottom = (int)Math.round(s.pixelScale*spaceY + s.yOffset + newPixelScale/2);
    return new Rect(left,top,right,bottom);
  }

  /**
   * Insets the rectangle by 2 pixels on each side when it is more than 4 pixels in both
   * directions, so neighbouring highlights stay separated.
   */
  public void drawHighlight(final AnimBoard.Square sq, final ScaleAndOffsets s, final Paint p, final Canvas c) {
    final Rect rect = getBounds(sq.spaceX, sq.spaceY, sq.scale, s);
    if(rect.width() > 4 && rect.height() > 4) {
      rect.set(rect.left+2,rect.top+2,rect.right-2,rect.bottom-2);
    }
    c.drawRect(rect, p);
  }

  /**
   * Pieces without a source location are still drawn when off-board drawing is disabled; only
   * pieces whose source is off the board are skipped.
   */
  public void drawPiece(final AnimBoard.Piece piece, final ScaleAndOffsets s, final Canvas c) {
    if(disableOffBoardDrawing) {
      if(piece.src != null && !piece.src.isBoard) {
        return;
      }
    }
    // Looks up the graphic for the chosen set, owner and piece kind; a null entry, such as slot 0
    // or a failed SVG, draws nothing.
    final Object    graphic   = pieceImgs[pieceGraphicChoice][piece.owner.ordinal()][piece.piece.ordinal()];
    if(graphic != null) {
      if(graphic instanceof Picture) {
        final Picture img = (Picture)graphic;
        final Rect dest = getBounds(piece.spaceX, piece.spaceY, piece.scale, s);
        c.drawPicture(img, dest);
      } else if(graphic instanceof SVG) {
        final SVG img = (SVG)graphic;
        final double drawBoundsHeight = img.getDocumentHeight();
        final double drawBoundsWidth  = img.getDocumentWidth ();
        final Rect dest = getBounds(piece.spaceX, piece.spaceY, piece.scale, s);
        img.renderToCanvas(c, new RectF(dest));
      } else if(graphic instanceof Bitmap) {
        // The whole bitmap is scaled into the piece's square with a null paint.
        final Bitmap img = (Bitmap)graphic;
        final Rect src = new Rect(0,0,img.getWidth(),img.getHeight());
        final Rect dest = getBounds(piece.spaceX, piece.spaceY, piece.scale, s);
        c.drawBitmap(img, src, dest, null);
      }
    }
  }

  /**
   * Holds the view and field locks only while copying state, then draws from those copies, so
   * touch handling can change the field while a frame is being drawn.
   */
  private void render(final Canvas c) {
    final boolean shouldReversePlayers;
    final AnimBoard.Square[]   squaresGrid;
    ScaleAndOffsets s;
    ArrayList<AnimBoard.Piece> pieces;
    final ArrayList<EventBoard.Highlight> highlights;
    final boolean isEditing;
    final boolean isPlayingGame;
    final boolean isViewing;
    // With no field the frame is just cleared to black.
    synchronized(this) {
      if(field == null) {
        c.drawColor(Color.BLACK);
        return;
      }
      synchronized(field) {
        shouldReversePlayers = shouldReversePlayers();
        final AnimBoard.Square[] squaresGrid_     = field.getSquaresGrid();
        // Squares and pieces are cloned so that animation changes in the field cannot alter this
        // frame halfway through drawing.
        squaresGrid = new AnimBoard.Square[squaresGrid_.length];
        for(int i = 0; i < squaresGrid_.length; i++) {
          squaresGrid[i] = squaresGrid_[i].cloneUnsafe();
        }
        s              = _computeScaleAndOffsets();
        final ArrayList<AnimBoard.Piece> pieces_   = field.getPieces();
        pieces         = new ArrayList<AnimBoard.Piece>();
        for(final AnimBoard.Piece piece : pieces_) {
          pieces.add(piece.cloneUnsafe());
        }
        final AnimBoard.Piece draggedPiece = field.getDraggedPiece();
        if(draggedPiece != null) {
          // Updated only while a drag is active; the id is kept after the drag ends.
          pieceOnTopId = draggedPiece.id;
        }
        highlights     = field.getHighlights();
        isPlayingGame  = field.playingGame();
        isEditing      = field.editing();
        isViewing      = !isEditing && !isPlayingGame;
      }
    }
    // The gradients span the view height and are rebuilt only when it changes.
    maybeInitPaint(getHeight());
    // Background by mode and orientation: gold at the top when reversed, silver at the top
    // otherwise; boardGraphicChoice 1 selects the darker pair.
    if(isPlayingGame) {
      if(shouldReversePlayers) {
        c.drawRect(0,0,getWidth(),getHeight(),goldToSilvPaint[boardGraphicChoice]);
      } else {
        c.drawRect(0,0,getWidth(),getHeight(),silvToGoldPaint[boardGraphicChoice]);
      }
    } else if(isViewing) {
      if(shouldReversePlayers) {
        c.drawRect(0,0,getWidth(),getHeight(),goldToSilvViewPaint[boardGraphicChoice]);
      } else {
        c.drawRect(0,0,getWidth(),getHeight(),silvToGoldViewPaint[boardGraphicChoice]);
      }
    } else {
      if(shouldReversePlayers) {
        c.drawRect(0,0,getWidth(),getHeight(),goldToSilvEditPaint[boardGraphicChoice]);
      } else {
        c.drawRect(0,0,getWidth(),getHeight(),silvToGoldEditPaint[boardGraphicChoice]);
      }
    }
    // The board bitmap covers space (0, 0.65)–(8, 8.65), exactly the 8 × 8 square area whose
    // centres run from 0.5 to 7.5 across and 1.15 to 8.15 down.
    final Bitmap img = boardImg[boardGraphicChoice];
    final Rect src = new Rect(0,0,img.getWidth(),img.getHeight());
    final Rect dest = getRectBounds(0, 0.65, 8, 8.65, s);
    c.drawBitmap(img, src, dest, null);

    // Each highlight's loc indexes the copied squares grid; error codes draw red, normal codes
    // white, and any other code green.
    for(final EventBoard.Highlight h : highlights) {
      drawHighlight(squaresGrid[h.loc], s, h.color == EventBoard.Highlight.HIGHLIGHT_ERROR ? HIGHLIGHT_PAINT_RED : h.color == EventBoard.Highlight.HIGHLIGHT_NORMAL ? HIGHLIGHT_PAINT_WHITE : HIGHLIGHT_PAINT_GREEN, c);
    }
    // move the most recently dragged piece to the end so it is drawn on top
    for(int i = 0; i < pieces.size(); i++) {
      // The moved piece is met again at the last index and moved to the end once more, which
      // leaves the order unchanged.
      if(pieces.get(i).id == pieceOnTopId) {
        pieces.add(pieces.remove(i));
      }
    }
    // Pieces are drawn in list order, so later pieces cover earlier ones.
    for(int i = 0; i < pieces.size(); i++) {
      drawPiece(pieces.get(i), s, c);
    }
  }

  /**
   * Each array holds one paint per board graphic choice: index 0 uses the normal colours and index
   * 1 the dark ones.
   */
  private Paint[] goldToSilvPaint;
  private Paint[] silvToGoldPaint;
  private Paint[] goldToSilvViewPaint;
  private Paint[] silvToGoldViewPaint;
  private Paint[] goldToSilvEditPaint;
  private Paint[] silvToGoldEditPaint;
  /**
   * Height in pixels the gradients were built for.
   */
  private int paintHeight;

  /**
   * Anti-aliasing, bitmap filtering and dithering are turned off on every background paint.
   */
  private Paint getBasePaint() {
    final Paint p = new Paint();
    p.setStyle(Paint.Style.FILL);
    p.setAntiAlias(false);
    p.setFilterBitmap(false);
    p.setDither(false);
    return p;
  }

  /**
   * Vertical gradient from c1 at the top to c2 at 95 % of the height; CLAMP keeps c2 below that
   * point.
   */
  private Paint getGSGradient(final int c1, final int c2, final int height) {
    final Paint  p = getBasePaint();
    final Shader s = new LinearGradient(0, 0, 0, height, 
        new int[]   { c1, c2       },
        new float[] { 0f, 0.95f    }, 
        Shader.TileMode.CLAMP);
    p.setShader(s);
    return p;
  }

  /**
   * Vertical gradient from c2, held down to 5 % of the height, to c1 at the bottom.
   */
  private Paint getSGGradient(final int c1, final int c2, final int height) {
    final Paint  p = getBasePaint();
    final Shader s = new LinearGradient(0, 0, 0, height, 
        new int[]   { c2, c1       },
        new float[] { 0.05f, 1f    }, 
        Shader.TileMode.CLAMP);
    p.setShader(s);
    return p;
  }

  /**
   * Rebuilds all six paint pairs when they do not exist yet or the view height has changed since
   * they were built.
   */
  private void maybeInitPaint(final int height) {
    if(goldToSilvPaint == null || paintHeight != height) {
      goldToSilvPaint       = new Paint[] { getGSGradient( GOLD_COLOR,         SILV_COLOR,         height), getGSGradient( DARK_GOLD_COLOR,      DARK_SILV_COLOR,      height) };
      silvToGoldPaint       = new Paint[] { getSGGradient( GOLD_COLOR,         SILV_COLOR,         height), getSGGradient( DARK_GOLD_COLOR,      DARK_SILV_COLOR,      height) };
      goldToSilvViewPaint   = new Paint[] { getGSGradient( GOLD_VIEW_COLOR,    SILV_VIEW_COLOR,    height), getGSGradient( DARK_GOLD_VIEW_COLOR, DARK_SILV_VIEW_COLOR, height) };
      silvToGoldViewPaint   = new Paint[] { getSGGradient( GOLD_VIEW_COLOR,    SILV_VIEW_COLOR,    height), getSGGradient( DARK_GOLD_VIEW_COLOR, DARK_SILV_VIEW_COLOR, height) };
      goldToSilvEditPaint   = new Paint[] { getGSGradient( GOLD_EDIT_COLOR,    SILV_EDIT_COLOR,    height), getGSGradient( DARK_GOLD_EDIT_COLOR, DARK_SILV_EDIT_COLOR, height) };
      silvToGoldEditPaint   = new Paint[] { getSGGradient( GOLD_EDIT_COLOR,    SILV_EDIT_COLOR,    height), getSGGradient( DARK_GOLD_EDIT_COLOR, DARK_SILV_EDIT_COLOR, height) };
      paintHeight = height;
    }
  }
}
