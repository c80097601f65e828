package kd.bos.dataentity.entity;

/**
 * The keys of one table's rows as they were last saved or loaded.
 */
public class PkSnapshot {

    public String TableName;
    public Object[] Oids;

    public PkSnapshot(String tableName, Object[] oids) {
        TableName = tableName;
        Oids = oids;
    }
}
