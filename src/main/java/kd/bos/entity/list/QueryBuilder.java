/*
 * Mutable request that a list fills in before querying. Besides plain properties, it derives a
 * return type from the select list and the entity type, and caches it until either one is
 * replaced. An explicitly set return type overrides the derivation. QueryEntityType reads the
 * filters, order, start and limit from it to run an ORM query.
 */
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * What a list asks for: the entity, fields, filters, order and page.
 */
public class QueryBuilder {

    private String entityName;
    private IDataEntityType entityType;
    private IDataEntityType returnEntityType;
    private IDataEntityType derivedReturnEntityType;
    private String selectFields;
    /**
     * Starts as an empty array, not null, so a builder with no filters can be read without a null
     * check.
     */
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    /**
     * QueryEntityType also passes -1 for both start and limit when a query is not paged.
     */
    private int limit = -1;
    private int maxReturnData = -1;
    private int timeOutSecends;
    private List<String> sumFields = new ArrayList<>();
    private String seqField;
    private boolean needResum;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        this.entityType = entityType;
        // Drops the cached derived type, because its property types came from the old entity type.
        this.derivedReturnEntityType = null;
    }

    /**
     * The set type, else one property per select field, typed from the entity's property at that path; the derived
     * type follows later changes of the select fields or entity type.
     */
    public IDataEntityType getReturnEntityType() {
        if (returnEntityType != null) {
            return returnEntityType;
        }
        // The type is built lazily once and reused until setSelectFields or setEntityType clears
        // it. selectFields must be non-null here, because it is split without a check.
        if (derivedReturnEntityType == null) {
            DynamicObjectType type = new DynamicObjectType(entityName);
            // Example: "billno, entryentity.qty" splits on commas into "billno" and "
            // entryentity.qty", and trimming gives "entryentity.qty". Each becomes one property
            // named by its full path, dots included.
            for (String field : selectFields.split(",")) {
                field = field.trim();
                // Only a MainEntityType can resolve paths; with any other entity type, every field
                // is left unresolved.
                IDataEntityProperty p = entityType instanceof MainEntityType ? ((MainEntityType) entityType).findProperty(field) : null;
                // An unresolved field still gets a property, typed Object with SQL type OTHER, so
                // the derived type has one property per select field.
                type.addProperty(new DynamicProperty(field, null, p == null ? Object.class : p.getPropertyType(),
                        p == null ? java.sql.Types.OTHER : p.getDbType()));
            }
            derivedReturnEntityType = type;
        }
        return derivedReturnEntityType;
    }

    public void setReturnEntityType(IDataEntityType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
        this.derivedReturnEntityType = null;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMaxReturnData() {
        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }

    public int getTimeOutSecends() {
        return timeOutSecends;
    }

    public void setTimeOutSecends(int timeOutSecends) {
        this.timeOutSecends = timeOutSecends;
    }

    public List<String> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<String> sumFields) {
        this.sumFields = sumFields;
    }

    public String getSeqField() {
        return seqField;
    }

    public void setSeqField(String seqField) {
        this.seqField = seqField;
    }

    public boolean isNeedResum() {
        return needResum;
    }

    public void setNeedResum(boolean needResum) {
        this.needResum = needResum;
    }
}
