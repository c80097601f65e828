/*
 * Mutable bean for one saved user setting. It carries a String id, the setting key, the owning
 * user's long id and the setting itself as one string.
 */
package kd.bos.entity.userconfig;

/**
 * A user's saved setting under a key: one row of T_BAS_USERCONFIG.
 */
public class UserConfig {

    private String id;
    private String key;
    private long userId;
    private String setting;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
