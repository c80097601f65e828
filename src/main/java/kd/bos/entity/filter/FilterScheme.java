/*
 * Mutable bean for one saved list filter scheme and its texts in each locale. The header values
 * are plain fields with getters and setters. The locale texts sit in a LocaleFilterScheme that
 * each instance creates once and keeps for life. Callers add texts by fetching it with
 * getLocaleFilterScheme and calling setItem on it, so the texts travel with the scheme object.
 */
package kd.bos.entity.filter;

import java.util.Date;

/**
 * A saved list filter scheme of a form: one row of T_BAS_FILTERSCHEME with its locale texts.
 */
public class FilterScheme {

    private String id;
    private String formId;
    private String schemeName;
    /**
     * The owner, held as a long id. Like every primitive field here, it is 0 (or false) until set.
     */
    private long userId;
    /**
     * The field isDefault pairs with isDefault() and setDefault(), which are the bean names for a
     * property called default.
     */
    private boolean isDefault;
    private String scheme;
    private boolean share;
    private boolean nextEntryScheme;
    private int seq;
    private String entryEntity;
    private boolean fixed;
    /**
     * Both dates stay null until set; nothing in this class stamps them.
     */
    private Date createTime;
    private Date modifyTime;
    private boolean f7;
    private String org;
    private String batchFilter;
    private String description;
    /**
     * Final and built together with the scheme. There is no setter, so texts are added to this
     * same holder and the holder is never swapped.
     */
    private final LocaleFilterScheme localeFilterScheme = new LocaleFilterScheme();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isNextEntryScheme() {
        return nextEntryScheme;
    }

    public void setNextEntryScheme(boolean nextEntryScheme) {
        this.nextEntryScheme = nextEntryScheme;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isF7() {
        return f7;
    }

    public void setF7(boolean f7) {
        this.f7 = f7;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getBatchFilter() {
        return batchFilter;
    }

    public void setBatchFilter(String batchFilter) {
        this.batchFilter = batchFilter;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live holder, not a copy, so a setItem call on it changes this scheme's texts at
     * once.
     */
    public LocaleFilterScheme getLocaleFilterScheme() {
        return localeFilterScheme;
    }
}
