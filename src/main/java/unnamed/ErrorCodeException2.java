package unnamed;

/**
 * Carries a second code alongside the values passed to ResponseException.
 */
public final class ErrorCodeException2 extends ResponseException {

    public final int code2;

    public ErrorCodeException2(final String s, final int code2, final int n) {
        super(s, n);
        this.code2 = code2;
    }
}
