/*
 * Builds a tree of conditions. Each QFilter holds one property, comparison and value, plus an
 * ordered list of nests that attach further QFilters with "and" or "or". and and or append to that
 * list and return this, so calls chain and change the receiver rather than copying it. Readers
 * walk the tree recursively: getNests flattens it, getProperties gathers every property, and
 * toString renders it in parentheses. Nests are kept and read in the order they were added, with
 * no and/or precedence applied.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A condition "property cp value", with and/or nested conditions.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Adds to this filter's own nests, so the same receiver is returned and changed.
     */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested conditions; with deep, those of the nested ones too. */
    public List<QFilterNest> getNests(boolean deep) {
        // With deep, each nest is followed at once by its own nests, in pre-order. Example: for
        // a.and(b) where b.or(c) was called first, the list is [and b, or c], and without deep it
        // is only [and b].
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (deep) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The properties this condition and its nested ones name. */
    public List<String> getProperties() {
        // This filter's property comes first, then each nested filter's in pre-order, and
        // duplicates are kept.
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilterNest nest : nests) {
            properties.addAll(nest.getFilter().getProperties());
        }
        return properties;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The values of an in/not in condition. */
    public Collection<?> getValues() {
        // A Collection is returned as is and an Object[] as a fixed-size list view of it. Any
        // other value, null included, becomes a one-element list.
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    @Override
    public String toString() {
        // Example: new QFilter("a", "=", 1).and(new QFilter("b", "in", new Object[] {2, 3}))
        // renders as (a = 1 and (b in [2, 3])).
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
