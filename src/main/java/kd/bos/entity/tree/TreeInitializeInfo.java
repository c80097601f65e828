package kd.bos.entity.tree;

/**
 * The tree event of a list's group panel: how nodes that the filters leave out are shown.
 */
public class TreeInitializeInfo {

    /**
     * HIDE_FILTERED hides them; GRAY_FILTERED shows the ancestors needed to reach the matching
     * nodes greyed; ENCRYPT_FILTERED also masks their text.
     */
    public enum ShowType {
        HIDE_FILTERED, GRAY_FILTERED, ENCRYPT_FILTERED
    }

    private ShowType showType = ShowType.HIDE_FILTERED;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
