/*
 * Reports an error to the server page "j2meError.mobi". run, meant for its own thread, sends the
 * message, class name, build and platform as query parameters through ResultParser, and ignores
 * the reply and any failure.
 */
package unnamed;

import java.util.Hashtable;

public final class ErrorReporter implements Runnable {

    private String message;
    private String className;

    public ErrorReporter(String message, String className) {
        this.message = message;
        this.className = className;
    }

    /**
     * Returns the text "null" instead of null, since Hashtable.put rejects null values.
     */
    private static String getPlatform() {
        String value = System.getProperty("microedition.platform");
        if (value != null) {
            return value;
        } else {
            return "null";
        }
    }

    public final void run() {
        Hashtable params = new Hashtable();

        params.put("message", message);
        params.put("class", className);
        params.put("build", App.getVersion());
        params.put("platform", getPlatform());

        try {
            new ResultParser().parse(App.buildUrl("j2meError.mobi", params));
        } catch (Exception e) { }
    }
    
}
