package net.welnetra.arimaa.core.board;

//Simple immutable pair of values.
public class Pair<T,U>
{
  /**
   * Fields are final but the referenced objects may still change.
   */
  public final T fst;
  public final U snd;
  
  public Pair(T fst, U snd) {
    this.fst = fst;
    this.snd = snd;
  }
  
}
