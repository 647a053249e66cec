/*
 * Carries only a numeric code, with an empty message string.
 */
package unnamed;

public final class ErrorCodeException extends ResponseException {
   public ErrorCodeException(int code) {
      super("", code);
   }
}
