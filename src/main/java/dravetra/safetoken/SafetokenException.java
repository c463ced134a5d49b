/*
 * Checked exception the safetoken clients throw, carrying a message or a wrapped cause.
 */
package dravetra.safetoken;

public class SafetokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public SafetokenException(String message) {
        super(message);
    }

    public SafetokenException(Throwable cause) {
        super(cause);
    }
}
