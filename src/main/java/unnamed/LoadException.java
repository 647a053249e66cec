package unnamed;

public final class LoadException extends ProtocolException {

    /**
       Constructor.
       @param message exception message
       @param code errorCode
    */
    public LoadException( final String message, final int code) {
        // Passes the message and code unchanged to ProtocolException.
        super( message, code);
    }
}
