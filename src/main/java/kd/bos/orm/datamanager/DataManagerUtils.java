/*
 * Builds data managers that write dynamic objects straight to their tables with SQL. save walks
 * each entity and, recursively, its entry collections. It decides insert or update for each row
 * from the object's previous PK snapshot and collects the keys it wrote into a new snapshot. It
 * then deletes entry rows that were in the old snapshot but are absent from the new one. update
 * writes only the header row, always as an update, and delete removes rows bottom-up, entry rows
 * before their parents.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.utils.DbTypeConverter;

public class DataManagerUtils {

    /**
     * The type must be a DynamicObjectType, or the cast fails; each call makes a new manager.
     */
    public static IDataManager getDataManager(IDataEntityType dt) {
        return new DataManager((DynamicObjectType) dt);
    }

    /**
     * Writes entities and their entry rows on the type's route. A row whose key is in the object's
     * PK snapshot is updated, any other inserted; entry rows of the snapshot that are gone are deleted.
     */
    private static class DataManager implements IDataManager {
        private final DynamicObjectType type;
        private final DBRoute route;

        DataManager(DynamicObjectType type) {
            this.type = type;
            // The route is resolved once from the type's route key and serves every statement,
            // those on entry tables included.
            this.route = DBRoute.of(type.getDBRouteKey());
        }

        @Override
        public void setCurrentUserId(String userId) {
            // the tables carry no audit columns, so the user is not written
        }

        @Override
        public void setOption(OperateOption option) {
            // the writer reads its options itself
        }

        @Override
        public void save(Object[] dataEntities, boolean commitSnapshot) {
            for (Object entity : dataEntities) {
                // The old snapshot holds the keys already in the database for this object; when it
                // is null, every row of the object is inserted.
                PkSnapshotSet old = type.getPkSnapshot(entity);
                PkSnapshotSet saved = new PkSnapshotSet();
                // The saved set gathers every key written, grouped by table alias, entry rows
                // included.
                saveRow(type, entity, null, old, saved, true);
                // Each table of the old snapshot is compared with what was just written; its keys
                // missing from saved are rows removed from the object since the last save. For
                // example, old entry keys {1, 2, 3} against saved {1, 3} give dropped {2}.
                for (PkSnapshot before : old == null ? new ArrayList<PkSnapshot>() : old.Snapshots) {
                    DynamicObjectType itemType = find(type, before.TableName);
                    PkSnapshot after = saved.get(before.TableName);
                    List<Object> dropped = new ArrayList<>();
                    for (Object oid : before.Oids == null ? new Object[0] : before.Oids) {
                        if (after == null || !Arrays.asList(after.Oids).contains(oid)) {
                            dropped.add(oid);
                        }
                    }
                    // Header rows are never deleted here, and a table alias found nowhere in the
                    // type tree is skipped.
                    if (itemType != type && itemType != null) {
                        deleteRows(itemType, dropped.toArray());
                    }
                }
                // Without commitSnapshot the object keeps its old snapshot, so a later save
                // decides insert or update from those same old keys.
                if (commitSnapshot && entity instanceof DynamicObject) {
                    ((DynamicObject) entity).setPkSnapshotSet(saved);
                }
            }
        }

        @Override
        public void update(Object[] dataEntities) {
            for (Object entity : dataEntities) {
                PkSnapshotSet snapshot = new PkSnapshotSet();
                // A one-key snapshot of the header's own key forces the update path, and passing
                // entries as false leaves entry rows untouched.
                snapshot.Snapshots.add(new PkSnapshot(type.getAlias(), new Object[] {type.getPrimaryKey().getValue(entity)}));
                saveRow(type, entity, null, snapshot, new PkSnapshotSet(), false);
            }
        }

        @Override
        public void delete(Object[] pks) {
            // Each key is converted to the key column's DB type inside deleteRows.
            deleteRows(type, pks);
        }

        /**
         * Depth-first search through nested entry properties for the type whose table alias
         * matches, ignoring case.
         */
        private static DynamicObjectType find(DynamicObjectType rowType, String table) {
            if (rowType.getAlias().equalsIgnoreCase(table)) {
                return rowType;
            }
            for (DynamicProperty p : rowType.getProperties()) {
                DynamicObjectType found = p instanceof EntryProp ? find(((EntryProp) p).getItemType(), table) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private void saveRow(DynamicObjectType rowType, Object row, Object parentPk, PkSnapshotSet old, PkSnapshotSet saved,
                boolean entries) {
            DynamicProperty pk = rowType.getPrimaryKey();
            Object pkValue = pk.getValue(row);
            PkSnapshot before = old == null ? null : old.get(rowType.getAlias());
            // A row is updated only when its key is in the old snapshot for its own table;
            // otherwise it is inserted.
            boolean update = before != null && before.Oids != null && Arrays.asList(before.Oids).contains(pkValue);
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (DynamicProperty p : rowType.getProperties()) {
                // Entry collections, the key and properties without a column alias are not columns
                // of this table.
                if (!(p instanceof EntryProp) && p != pk && p.getAlias() != null) {
                    Object value = p.getValue(row);
                    // Defaults fill nulls only on insert, and are written back into the object so
                    // it matches the row; on update a null stays null and is written as null.
                    if (value == null && p.getDefValue() != null && !update) {
                        value = p.getDefValue();
                        p.setValue(row, value);
                    }
                    columns.add(p.getAlias());
                    values.add(DbTypeConverter.safeConvert(p.getDbType(), value));
                }
            }
            // Entry rows store their parent's key in a column named like the parent's key column,
            // the same column EntityQuery joins on.
            if (parentPk != null) {
                columns.add(((DynamicObjectType) rowType.getParentProp().getParent()).getPrimaryKey().getAlias());
                values.add(parentPk);
            }
            // The key goes last: on update it is the where parameter, and on insert it matches the
            // key column appended below.
            values.add(pkValue);
            if (update) {
                // For example, columns a and b with key id give "update T set a = ?, b = ? where
                // id = ?".
                DB.execute(route, "update " + rowType.getAlias() + " set " + String.join(" = ?, ", columns) + " = ? where "
                        + pk.getAlias() + " = ?", values.toArray());
            } else {
                columns.add(pk.getAlias());
                DB.execute(route, "insert into " + rowType.getAlias() + " (" + String.join(", ", columns) + ") values ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
            }
            // Keys are appended per table, so the rows of one entry table under every parent share
            // one snapshot entry.
            PkSnapshot snapshot = saved.get(rowType.getAlias());
            if (snapshot == null) {
                saved.Snapshots.add(new PkSnapshot(rowType.getAlias(), new Object[] {pkValue}));
            } else {
                snapshot.Oids = Arrays.copyOf(snapshot.Oids, snapshot.Oids.length + 1);
                snapshot.Oids[snapshot.Oids.length - 1] = pkValue;
            }
            // Entry rows are written after their parent row, receiving the parent's key and the
            // same old snapshot.
            for (DynamicProperty p : entries && row instanceof DynamicObject ? rowType.getProperties() : new ArrayList<DynamicProperty>()) {
                if (p instanceof EntryProp) {
                    for (DynamicObject item : ((DynamicObject) row).getDynamicObjectCollection(p.getName())) {
                        saveRow(((EntryProp) p).getItemType(), item, pkValue, old, saved, true);
                    }
                }
            }
        }

        /** Deletes the rows of those keys, after the entry rows that hang on them. */
        private void deleteRows(DynamicObjectType rowType, Object[] keys) {
            // An empty key list ends the recursion and keeps an empty "in ()" out of the SQL.
            if (keys.length == 0) {
                return;
            }
            DynamicProperty pk = rowType.getPrimaryKey();
            Object[] params = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                params[i] = DbTypeConverter.safeConvert(pk.getDbType(), keys[i]);
            }
            String in = " in (" + String.join(", ", Collections.nCopies(keys.length, "?")) + ")";
            for (DynamicProperty p : rowType.getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) p).getItemType();
                    // Child keys are read before anything is deleted, matching the child's column
                    // named like this type's key column, and each level recurses so the deepest
                    // rows go first.
                    List<Object> itemKeys = DB.query(route, "select " + itemType.getPrimaryKey().getAlias() + " from "
                            + itemType.getAlias() + " where " + pk.getAlias() + in, params, rs -> {
                                List<Object> list = new ArrayList<>();
                                while (rs.next()) {
                                    list.add(rs.getObject(1));
                                }
                                return list;
                            });
                    deleteRows(itemType, itemKeys.toArray());
                }
            }
            // Parent rows go last, after every row that refers to them.
            DB.execute(route, "delete from " + rowType.getAlias() + " where " + pk.getAlias() + in, params);
        }
    }
}
