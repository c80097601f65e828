package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The bill status of a record; its default value is the status a new record has.
 */
public class BillStatusProp extends DynamicProperty {
}
