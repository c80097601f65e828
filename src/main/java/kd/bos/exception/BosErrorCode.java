/*
 * Shared ErrorCode constants for platform errors. Each message is just "%s", so the text passed as
 * the exception's argument becomes the whole message.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sqlRWTimeOut", "%s");
    public static final ErrorCode tableNotDefined = new ErrorCode("bos.tableNotDefined", "%s");
}
