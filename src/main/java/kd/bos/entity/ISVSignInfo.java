/*
 * Row bean for the meta-routed T_BAS_METASIGN table. It is built from a form number and its sign.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A form's sign, a row of T_BAS_METASIGN.
 */
@DataEntityTypeAttribute(name = "bos_metasign", tableName = "T_BAS_METASIGN", dbRouteKey = "meta")
public class ISVSignInfo {

    /**
     * Stays 0 until setId is called, because the constructor sets only number and sign.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true)
    private long id;
    @SimplePropertyAttribute(alias = "FNUMBER")
    private String number;
    @SimplePropertyAttribute(alias = "FSIGN")
    private String sign;

    public ISVSignInfo(String number, String sign) {
        this.number = number;
        this.sign = sign;
    }

    public void setId(long id) {
        this.id = id;
    }
}
