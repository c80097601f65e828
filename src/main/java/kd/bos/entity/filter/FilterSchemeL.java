/*
 * Mutable bean for one locale's texts of a filter scheme. Besides schemeId it has two String keys,
 * pkId and id. LocaleFilterScheme gathers instances by locale id.
 */
package kd.bos.entity.filter;

/**
 * A filter scheme's texts in one language: one row of T_BAS_FILTERSCHEME_L.
 */
public class FilterSchemeL {

    private String pkId;
    private String id;
    /**
     * Nothing checks that this matches the key passed to LocaleFilterScheme.setItem.
     */
    private String localeId;
    private String name;
    private String description;
    private String schemeId;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }
}
