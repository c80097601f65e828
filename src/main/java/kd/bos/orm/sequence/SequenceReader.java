package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;

/**
 * Gives entities, and their entry rows, the primary keys they lack.
 */
public class SequenceReader {

    /** Keys are global, so the route does not change them. */
    public SequenceReader(DBRoute route) {
    }

    /** Empty keys get DB.genGlobalLongId() when long, DB.genStringId(table) when string. */
    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType dt) {
        DynamicObjectType type = (DynamicObjectType) dt;
        DynamicProperty pk = type.getPrimaryKey();
        for (Object entity : dataEntities) {
            Object value = pk.getValue(entity);
            if (value == null || "".equals(value) || Long.valueOf(0).equals(value)) {
                pk.setValue(entity, pk.getPropertyType() == String.class ? DB.genStringId(type.getAlias()) : DB.genGlobalLongId());
            }
            if (entity instanceof DynamicObject) {
                for (DynamicProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        autoSetPrimaryKey(((DynamicObject) entity).getDynamicObjectCollection(p.getName()).toArray(),
                                ((EntryProp) p).getItemType());
                    }
                }
            }
        }
    }
}
