/*
 * Checked exception carrying its message in s; toString returns s, and getMessage returns null.
 */
package net.welnetra.arimaa.core.board;

public class StringException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public String s;
  public StringException(String s) {
    super();
    this.s = s;
  }
  public String toString() {
    return this.s;
  }
}
