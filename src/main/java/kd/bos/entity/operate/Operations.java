package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

/**
 * An entity's operations, as its metadata lists them.
 */
public class Operations {

    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /** The key of the operation of type audit, or null. */
    public String getAudit() {
        for (Map<String, Object> operation : operations) {
            if ("audit".equals(operation.get("type"))) {
                return (String) operation.get("key");
            }
        }
        return null;
    }
}
