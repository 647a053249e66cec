/*
 * Protocol exception with an empty message, carrying the expiration value as its code.
 */
package unnamed;

public final class ServerTimeoutException extends ProtocolException {

	public ServerTimeoutException(int expiration) {
		
		super("", expiration);
		
	}

	
}
