/*
 * Unchecked exception holding only a message, so evaluation code can throw it without declaring it
 * in throws clauses.
 */
package soltevan.calculator.math;

/**
 * A value is not available: an undefined name, or ans before any line has a result. Shown as "n/a".
 */
public class NAResultException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NAResultException(String message) {
        super(message);
    }
}
