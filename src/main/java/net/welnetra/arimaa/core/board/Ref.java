package net.welnetra.arimaa.core.board;

//Used for procedures where passing by reference is needed, but escaping the procedure scope is not.
public class Ref<T>
{
  /**
   * Starts null; callers write the result here.
   */
  public T t;

  public Ref() {
    t = null;
  }
  
}
