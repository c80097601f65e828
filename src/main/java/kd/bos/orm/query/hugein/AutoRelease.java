package kd.bos.orm.query.hugein;

/**
 * Resources a query holds until its result is closed.
 */
public interface AutoRelease extends AutoCloseable {

    @Override
    void close();
}
