/*
 * Groups PkSnapshots and finds one by table name, ignoring case; the first match wins, and null
 * means none was recorded.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots = new ArrayList<>();

    public PkSnapshot get(String tableName) {
        for (PkSnapshot snapshot : Snapshots) {
            if (snapshot.TableName.equalsIgnoreCase(tableName)) {
                return snapshot;
            }
        }
        return null;
    }
}
