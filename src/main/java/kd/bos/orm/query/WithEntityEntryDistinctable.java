package kd.bos.orm.query;

/**
 * Asks a query for distinct rows where joined entries would repeat the selected ones.
 */
public class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
