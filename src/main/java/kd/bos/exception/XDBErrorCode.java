/*
 * Holds a single ErrorCode constant whose message "%s" passes the supplied text through as it is.
 */
package kd.bos.exception;

public class XDBErrorCode {

    public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode("xdb.exceedShardingTableQueryLimit", "%s");
}
