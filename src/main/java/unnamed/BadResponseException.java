/*
 * Protocol exception for a bad response; it passes the message and code to its parent.
 */
package unnamed;

public final class BadResponseException extends ProtocolException {
	public BadResponseException(String message, int code) {
		super(message, code);
	}
}
