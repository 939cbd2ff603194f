package net.welnetra.arimaa.core.board;

import java.io.Serializable;

//User preferences regarding the game
public class GamePreferences implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Allowed values for movementControl.
   */
  public static final int MOVEMENT_DRAG = 0;
  public static final int MOVEMENT_DRAG_PP = 1;



  //Flip board if playing H vs H
  public boolean flipBoardHvH;

  //Whether or not to increase the size of pieces while dragging them
  public boolean extraEnlargeDrag;

  //How fast animations occur, 1.0 = normal, 0.5 = half speed (so, twice as long), 2.0 = double speed (so, twice as fast)
  public double animSpeedFactor;

  //Whether or not to highlight frozen pieces
  public boolean highlightFrozen;

  //How movement using pieces is controlled
  public int movementControl;

  /**
   * Shallow copy is enough since all fields are primitives; returns null only if cloning fails.
   */
  public GamePreferences clone() {
    GamePreferences other = null;
    try { other = (GamePreferences)super.clone(); } catch(Exception e) {}
    return other;
  }

  /**
   * Copies every preference field into this object, so callers holding this instance see the new
   * values.
   */
  public void copyFrom(GamePreferences other) {
    this.flipBoardHvH = other.flipBoardHvH;
    this.extraEnlargeDrag = other.extraEnlargeDrag;
    this.animSpeedFactor = other.animSpeedFactor;
    this.highlightFrozen = other.highlightFrozen;
    this.movementControl = other.movementControl;
  }


}
