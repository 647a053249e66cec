/*
 * Protocol error that also carries a public numeric code.
 */
package unnamed;

public final class ErrorWithCode extends ProtocolException {
	public final int code;

	public ErrorWithCode(String message, int code, int type) {
		super(message, type);
		this.code = code;
	}
}
