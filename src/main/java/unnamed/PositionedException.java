package unnamed;

/**
 * The cause is kept in its own field and printed after this exception's message.
 */
public final class PositionedException extends Exception {
    public Throwable cause;

    public PositionedException(final String s, final XmlDocument xmlDocument, final Throwable cause) {
        // Example: "bad tag (position:...) caused by: ..."; null parts are left out.
        super(((s == null) ? "" : (s + " ")) + ((xmlDocument == null) ? "" : ("(position:" + xmlDocument.getPosition() + ") ")) + ((cause == null) ? "" : ("caused by: " + cause)));
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }
        // Holding the lock on System.err keeps the two outputs together.
        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            this.cause.printStackTrace();
        }
    }
}
