package kd.bos.entity.filter;

/**
 * The share record of a filter scheme: one row of T_BAS_SHAREFILTERSCHEME.
 */
public class ShareFilterScheme {

    private long id;
    private String schemeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }
}
