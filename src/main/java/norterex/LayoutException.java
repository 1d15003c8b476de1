/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package norterex;

public class LayoutException extends RuntimeException {
    public LayoutException(String message) {
        super(message);
    }
}
