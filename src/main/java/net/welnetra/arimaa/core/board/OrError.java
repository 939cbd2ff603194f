/*
 * Holds either a value or an error message. Only a non-null error marks failure, so ok(null) still
 * counts as success.
 */
package net.welnetra.arimaa.core.board;

public class OrError<T> {
  private final T t;
  private final String error;
  private OrError(T t, String error) {
    this.t = t;
    this.error = error;
  }

  public boolean isError() {
    return error != null;
  }
  public boolean isOk() {
    return error == null;
  }
  public String getError() {
    return error;
  }
  public T getOk() {
    return t;
  }

  public static <T> OrError<T> ok(T t) { return new OrError<T>(t, null); }
  public static <T> OrError<T> error(String error) { return new OrError<T>(null, error); }
}
