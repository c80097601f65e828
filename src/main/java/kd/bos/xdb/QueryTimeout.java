/*
 * A closeable whose close throws no checked exception, for use in try-with-resources.
 */
package kd.bos.xdb;

public interface QueryTimeout extends AutoCloseable {

    @Override
    void close();
}
