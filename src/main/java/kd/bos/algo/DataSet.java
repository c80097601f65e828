package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows read into memory, with one cursor: iterator(), hasNext() and next() all advance it.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** The given fields of each row, only distinct ones when asked. */
    DataSet select(boolean distinct, String... fields);

    /** Rows sorted by terms "field [asc|desc]". */
    DataSet orderBy(String[] terms);

    DataSet limit(int start, int count);

    /** The rows not yet read, with a cursor of their own. */
    DataSet copy();

    void addListener(Listener listener);

    @Override
    void close();

    interface Listener {
        void beforeClosed();
    }
}
