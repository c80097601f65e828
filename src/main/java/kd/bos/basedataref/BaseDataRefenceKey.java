/*
 * Describes one reference as a mutable bean. It holds the base entity's name and key type, and the
 * referencing entity's name, route, tables and column, plus flex settings and a SQL text. create
 * fills the base side, and the referencing side when given, from entity metadata; the setters fill
 * the rest. BaseDataRefrenceTable reads the getters to create the referencing table and to write
 * or delete the reference row.
 */
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * A reference from a referencing entity's table column to a base-data entity.
 */
public class BaseDataRefenceKey {

    private String baseEntityKey;
    /**
     * Chooses the column type in createRefTable: 0 gives varchar(100), 1 gives bigint.
     */
    private int basePKFieldType;
    private String refEntityKey;
    private String refDBRouteKey;
    private String refMainTable;
    private String refTable;
    /**
     * create leaves this null. It must be set before createRefTable or the status writes, which
     * use it as the column and FFieldName.
     */
    private String refCol;
    private boolean refFlexProperty;
    private String refFlexField;
    /**
     * Stored as FSqlLoadIdByTime; writing the same key again replaces it.
     */
    private String sqlLoadIdByTime;

    /** A key on the base entity; the referencing side is filled from refEntityType when given. */
    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, MainEntityType refEntityType) {
        BaseDataRefenceKey key = new BaseDataRefenceKey();
        key.baseEntityKey = baseEntityType.getName();
        // Only a key typed exactly String gives 0; Long or any other type gives 1.
        key.basePKFieldType = baseEntityType.getPrimaryKey().getPropertyType() == String.class ? 0 : 1;
        // With a null referencing type, only the base side is filled.
        if (refEntityType != null) {
            key.refEntityKey = refEntityType.getName();
            key.refDBRouteKey = refEntityType.getDBRouteKey();
            key.refMainTable = refEntityType.getAlias();
            // Both tables start as the referencing entity's alias.
            key.refTable = refEntityType.getAlias();
        }
        return key;
    }

    public String getBaseEntityKey() {
        return baseEntityKey;
    }

    /** 0 when the base entity's key is a string, else 1. */
    public int getBasePKFieldType() {
        return basePKFieldType;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefDBRouteKey() {
        return refDBRouteKey;
    }

    public void setRefDBRouteKey(String refDBRouteKey) {
        this.refDBRouteKey = refDBRouteKey;
    }

    public String getRefMainTable() {
        return refMainTable;
    }

    public void setRefMainTable(String refMainTable) {
        this.refMainTable = refMainTable;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty;
    }

    public void setRefFlexProperty(boolean refFlexProperty) {
        this.refFlexProperty = refFlexProperty;
    }

    public String getRefFlexField() {
        return refFlexField;
    }

    public void setRefFlexField(String refFlexField) {
        this.refFlexField = refFlexField;
    }

    public String getSqlLoadIdByTime() {
        return sqlLoadIdByTime;
    }

    public void setSqlLoadIdByTime(String sqlLoadIdByTime) {
        this.sqlLoadIdByTime = sqlLoadIdByTime;
    }
}
