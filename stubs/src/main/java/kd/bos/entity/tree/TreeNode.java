// Stand-in for the platform's tree node of a tree view or report tree: parent id, id, text and the opened flag.
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNode implements Serializable {
    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public String toString() {
        return parentid + "/" + id + " " + text + (isOpened ? " (open)" : "");
    }
}
