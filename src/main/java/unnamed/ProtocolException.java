/*
 * Exception that carries a numeric code, fixed at construction, alongside its message.
 */
package unnamed;

public abstract class ProtocolException extends Exception {
	public final int code;
	public ProtocolException(String msg, int code) {
		super(msg);
		this.code = code;
	}
}
