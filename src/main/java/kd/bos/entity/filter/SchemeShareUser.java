package kd.bos.entity.filter;

/**
 * A user a shared filter scheme is given to: one row of T_BAS_SCHEMESHAREUSERS.
 */
public class SchemeShareUser {

    private long pkId;
    private long id;
    private long userId;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
