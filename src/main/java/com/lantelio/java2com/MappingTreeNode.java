package com.lantelio.java2com;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the class tree; checkable nodes are drawn with a checkbox
 * by ClassTreeCellRenderer.
 */
class MappingTreeNode extends DefaultMutableTreeNode {

    /** true where the node shows a checkbox */
    boolean checkable;

    /**
     * checkable is fixed when the node is built; nothing in this class changes it.
     */
    MappingTreeNode(Object userObject, boolean checkable) {
        super(userObject);
        this.checkable = checkable;
    }

    /** @return the state of the checkbox */
    boolean isSelected() {
        // Every node reports its checkbox as unchecked, whatever checkable says.
        return false;
    }

    /** @return true where the node holds mappings of its own */
    boolean isDirty() {
        return false;
    }
}
