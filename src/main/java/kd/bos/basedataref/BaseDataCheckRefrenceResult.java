package kd.bos.basedataref;

/**
 * The outcome of a reference check: the reference that holds a record, if any.
 */
public class BaseDataCheckRefrenceResult {

    private BaseDataRefenceKey refenceKey;

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }

    public void setRefenceKey(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** True when a reference holds the record. */
    public boolean isRefence() {
        return refenceKey != null;
    }
}
