/*
 * A span that takes string tags and whose close throws no checked exception.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    @Override
    void close();
}
