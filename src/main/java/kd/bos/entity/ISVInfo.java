/*
 * Plain bean for an ISV row in the meta-routed T_BAS_ISV table. The annotations bind every field
 * except sign to a column.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The ISV record, a row of T_BAS_ISV; its sign is kept apart as the bos_isv_register setting.
 */
@DataEntityTypeAttribute(name = "bos_isvinfo", tableName = "T_BAS_ISV", dbRouteKey = "meta")
public class ISVInfo {

    @SimplePropertyAttribute(alias = "FISVID", isPrimaryKey = true)
    private String id;
    @SimplePropertyAttribute(alias = "FTYPE")
    private String type;
    @SimplePropertyAttribute(alias = "FNAME")
    private String name;
    /**
     * isvId maps to the FID column, while the primary key id maps to FISVID, so these are two
     * separate columns.
     */
    @SimplePropertyAttribute(alias = "FID")
    private String isvId;
    /**
     * This field has no column annotation, so it gets its value only through setSign.
     */
    private String sign;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsvId() {
        return isvId;
    }

    public void setIsvId(String isvId) {
        this.isvId = isvId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
