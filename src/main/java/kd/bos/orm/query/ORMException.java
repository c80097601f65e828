/*
 * Carries an ErrorCode and its arguments up to KDException; excessiveInParameters has the message
 * pattern "%s", which takes one argument.
 */
package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMException extends KDException {

    private static final long serialVersionUID = 1L;

    public static final ErrorCode excessiveInParameters = new ErrorCode("orm.excessiveInParameters", "%s");

    public ORMException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
