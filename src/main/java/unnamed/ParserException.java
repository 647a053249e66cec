/*
 * Response failure with a message and numeric identifier, both passed on to ResponseException.
 */
package unnamed;

public final class ParserException extends ResponseException {
   public ParserException(String message, int identifier) {
      super(message, identifier);
   }
}
