/*
 * Unchecked exception that carries only a message and no error code.
 */
package kd.bos.ksql.exception;

public class NotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
