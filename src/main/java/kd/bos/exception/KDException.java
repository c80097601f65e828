/*
 * Base of these exceptions. The message is fixed at construction, and the ErrorCode is kept for
 * callers to read.
 */
package kd.bos.exception;

/**
 * An unchecked error with its code; the message is the code's message formatted with the arguments.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    /**
     * With no arguments the message is used unchanged. It is null when the code or its message is
     * null. Otherwise String.format applies, so "%s" with "table t1" gives "table t1".
     */
    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
