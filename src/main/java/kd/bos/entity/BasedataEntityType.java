/*
 * Adds to MainEntityType the names of the number property, the name property and a bill status.
 * They are plain strings that EntityMetadataCache fills from the metadata JSON keys
 * numberProperty, nameProperty and billStatus.
 */
package kd.bos.entity;

/**
 * A base-data entity: records with a number, a name and, optionally, a bill status.
 */
public class BasedataEntityType extends MainEntityType {

    private String numberProperty;
    private String nameProperty;
    private String billStatus;

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
