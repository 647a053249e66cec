package unnamed;

/**
 * Carries the HTTP status of a refused request alongside the values passed to ResponseException.
 */
public final class HttpStatusException extends ResponseException {

    public final int statusCode;

    public HttpStatusException(final String message, final int statusCode, final int code) {
        super(message, code);
        this.statusCode = statusCode;
    }
}
