package kd.bos.entity.operate;

/**
 * A grid column's saved layout: the column's field key, its width and whether it is hidden.
 */
public class GridConfigurationRow {

    private String fieldKey;
    private int width;
    private boolean hidden;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
