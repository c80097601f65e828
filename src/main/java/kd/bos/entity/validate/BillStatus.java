package kd.bos.entity.validate;

/**
 * Bill statuses as stored in a bill-status column.
 */
public enum BillStatus {

    /** Audited. */
    C;

    public String getValue() {
        return name();
    }
}
