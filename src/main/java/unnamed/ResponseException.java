/*
 * Checked exception carrying a numeric code alongside its message.
 */
package unnamed;

public abstract class ResponseException extends Exception {
  
  public final int code;

  public ResponseException(final String exception, final int code) {
    super(exception);
    this.code = code;
  }
  
}
