package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The parent of a record in its own entity's tree; holds the parent's id.
 */
public class ParentBasedataProp extends DynamicProperty {

    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
