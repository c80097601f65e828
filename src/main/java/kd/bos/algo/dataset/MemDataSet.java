/*
 * Holds rows in memory behind one shared cursor. next hands out rows in order, and iterator
 * returns the set itself, so a second for-each sees only unread rows. select, orderBy and limit
 * consume all unread rows and return a new set, leaving this one spent. copy takes the unread rows
 * without moving the cursor. close notifies listeners once and keeps the rows.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A DataSet over rows held in memory.
 */
public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Index of the next row to hand out; equal to the size once the set is spent.
     */
    private int cursor;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Wraps the stored array without copying it.
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    private List<Object[]> rest() {
        // The rest is copied before the cursor jumps to the end, so the new set keeps its rows
        // while this one reads as empty.
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    @Override
    public DataSet select(boolean distinct, String... fields) {
        int[] indexes = new int[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // The trimmed names are written back into the caller's array and become the new meta's
            // names.
            fields[i] = fields[i].trim();
            indexes[i] = rowMeta.getFieldIndex(fields[i]);
            types[i] = rowMeta.getDataType(indexes[i]);
        }
        List<Object[]> selected = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row[indexes[i]];
            }
            // Rows compare as value lists, and only the first occurrence is kept in order:
            // selecting field a from (1,x), (1,y) yields one row, (1).
            if (!distinct || seen.add(Arrays.asList(values))) {
                selected.add(values);
            }
        }
        return new MemDataSet(new RowMeta(fields, types), selected);
    }

    @Override
    public DataSet orderBy(String[] terms) {
        // Starts from all-equal and chains one comparator per term, so later terms only break
        // ties.
        Comparator<Object[]> order = (a, b) -> 0;
        for (String term : terms) {
            String[] parts = term.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
            // Only a second word "desc" reverses the order; any other word, or none, sorts
            // ascending, as in "qty desc".
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Object[]> sorted = rest();
        sorted.sort(order);
        return new MemDataSet(rowMeta, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value when ascending.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // The values of one field must be mutually Comparable.
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> rest = rest();
        // A start past the end gives an empty set. With 3 rows, start 1 and count 10 give rows 2
        // and 3.
        int from = Math.min(start, rest.size());
        return new MemDataSet(rowMeta, new ArrayList<>(rest.subList(from, Math.min(rest.size(), from + count))));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        for (Listener listener : listeners) {
            listener.beforeClosed();
        }
        // Cleared, so a second close doesn't notify again.
        listeners.clear();
    }
}
