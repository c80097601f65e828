package kd.bos.basedataref;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Referencing tables and the reference rows of t_meta_objecttyperef that the checks read.
 */
public class BaseDataRefrenceTable {

    /** Creates the key's referencing table with its column on the route when the table is missing. */
    public static void createRefTable(DBRoute dbRoute, BaseDataRefenceKey refKey) {
        String colType = refKey.getBasePKFieldType() == 0 ? "varchar(100)" : "bigint";
        DB.execute(dbRoute, String.format("create table if not exists %s (%s %s)", refKey.getRefTable(), refKey.getRefCol(),
                colType), null);
    }

    /** Writes each key as a row of t_meta_objecttyperef, updating the row already there. */
    public static void createOrUpdateRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        for (BaseDataRefenceKey refKey : refKeys) {
            DB.execute(DBRoute.meta, "insert into t_meta_objecttyperef (FObjectTypeId, FRefObjectTypeId, FTableName, FFieldName,"
                    + " FSqlLoadIdByTime) values (?, ?, ?, ?, ?) on conflict (FObjectTypeId, FRefObjectTypeId, FTableName, FFieldName)"
                    + " do update set FSqlLoadIdByTime = excluded.FSqlLoadIdByTime", new Object[] {refKey.getRefEntityKey(),
                        refKey.getBaseEntityKey(), refKey.getRefTable(), refKey.getRefCol(), refKey.getSqlLoadIdByTime()});
        }
    }

    /** Removes each key's row from t_meta_objecttyperef. */
    public static void deleteRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        for (BaseDataRefenceKey refKey : refKeys) {
            DB.execute(DBRoute.meta, "delete from t_meta_objecttyperef where FObjectTypeId = ? and FRefObjectTypeId = ?"
                    + " and FTableName = ? and FFieldName = ?", new Object[] {refKey.getRefEntityKey(),
                refKey.getBaseEntityKey(), refKey.getRefTable(), refKey.getRefCol()});
        }
    }

    /**
     * The ids whose status (the audit operation's status property) is distinct from the property's default: a NULL
     * status is not a default A, and with no default every non-null status counts.
     */
    @SuppressWarnings("unchecked")
    public static Set<Object> existsRefStatus(BasedataEntityType baseEntityType, Set<Object> ids) {
        String name = baseEntityType.getName();
        Map<String, Object> audit = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(name,
                EntityMetadataCache.getDataEntityOperations(name).getAudit());
        DynamicProperty status = baseEntityType.getProperty((String) ((Map<String, Object>) audit.get("parameter")).get("statusProp"));
        ORM orm = ORM.create();
        orm.setDataEntityType(name, baseEntityType);
        QFilter notDraft = status.getDefValue() == null ? new QFilter(status.getName(), "is not null", null)
                : new QFilter(status.getName(), "!=", status.getDefValue()).or(new QFilter(status.getName(), "is null", null));
        QFilter[] filters = {new QFilter("id", "in", ids), notDraft};
        Set<Object> result = new HashSet<>();
        try (DataSet dataSet = orm.queryDataSet("BaseDataRefrenceTable.existsRefStatus", name, "id", filters)) {
            for (Row row : dataSet) {
                result.add(row.get("id"));
            }
        }
        return result;
    }
}
