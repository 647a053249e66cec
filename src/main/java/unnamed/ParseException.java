package unnamed;

public final class ParseException extends Exception {

	public Throwable cause;

	public ParseException(String cause, XmlDocument xml, Throwable root) {
		// Each part is left out when it is null. For example, cause "bad tag" with no xml and no
		// root gives "bad tag ".
		super((cause == null ? "" : cause + " ")
				+ (xml == null ? "" : "(position:" + xml.getPosition() + ") ")
				+ (root == null ? "" : "caused by: " + root));
		this.cause = root;
	}

	/**
	 * Prints the nested cause's trace under the System.err lock, so the header and the trace stay
	 * together.
	 */
	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
			return;
		}
		synchronized (System.err) {
			System.err.println(super.getMessage() + "; nested exception is:");
			cause.printStackTrace();
		}
	}
}
