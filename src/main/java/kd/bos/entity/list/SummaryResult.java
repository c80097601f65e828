package kd.bos.entity.list;

import java.math.BigDecimal;

/**
 * The sum of one field over the rows of a list query.
 */
public class SummaryResult {

    private final String fieldName;
    private BigDecimal sumValue = BigDecimal.ZERO;

    public SummaryResult(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BigDecimal getSumValue() {
        return sumValue;
    }

    /** Adds a row's value; a null adds nothing. */
    public void add(Object value) {
        if (value != null) {
            sumValue = sumValue.add(new BigDecimal(value.toString()));
        }
    }
}
