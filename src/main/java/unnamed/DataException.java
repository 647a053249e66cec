/*
 * ResponseException subtype that only forwards its message and integer code to the parent
 * constructor.
 */
package unnamed;

public final class DataException extends ResponseException {
	public DataException(String message, int code) {
		super(message, code);
	}

}
