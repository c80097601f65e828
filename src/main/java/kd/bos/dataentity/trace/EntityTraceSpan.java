/*
 * A taggable trace span whose close declares no checked exception, which suits try-with-resources.
 */
package kd.bos.dataentity.trace;

public interface EntityTraceSpan extends AutoCloseable {

    boolean isRealtime();

    void addTag(String key, String value);

    void addLocaleTag(String key, Object value);

    @Override
    void close();
}
