/*
 * Mutable node of a group tree. It is linked to its parent in two ways: by the parentid string,
 * and by being in the parent's children list. Nothing keeps these two links in step.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a list's group tree: its id, its parent's id, its text and its children.
 */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String longText;
    private String longNumber;
    private String color;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** The children, null while the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * Appends rather than replaces: two calls with lists of 2 and 3 nodes leave 5 children, and
     * duplicates are kept. The given list's nodes are added, not the list itself. A null list
     * fails in addAll.
     */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }
}
