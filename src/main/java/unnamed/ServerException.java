/*
 * Reports a server-sent error message with a numeric identifier.
 */
package unnamed;

public final class ServerException extends ResponseException {
   public ServerException(String message, int identifier) {
      super(message, identifier);
   }
}
