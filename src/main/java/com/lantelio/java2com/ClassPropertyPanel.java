/*
 * Shows the analysed classes as a tree beside a MappingEditorPanel, both working on one private
 * copy of the name mappings. The global mappings node comes first, and addClass appends one node
 * per class. Selecting a node hands it to the editor. A click on a class node's checkbox exports
 * the class or leaves it out, then selects the node.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The class tree beside the editor of the selected node. Works on a copy
 * of the name mappings, which getNameMappings returns.
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener {

    private Hashtable mappings;
    private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private JTree tree = new JTree(treeModel);
    private MappingEditorPanel editor;

    ClassPropertyPanel(Hashtable names, JLabel messageLabel) {
        super(new BorderLayout());
        // A copy, so edits reach the caller only through getNameMappings.
        mappings = new Hashtable(names);
        root.add(new ClassNode(Messages.NAMES, mappings));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ClassTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // Clicks beside any row, or on a node that is not a ClassNode, do nothing.
                if (path == null || !(path.getLastPathComponent() instanceof ClassNode)) {
                    return;
                }
                ClassNode node = (ClassNode)path.getLastPathComponent();
                // a click on the checkbox exports the class or leaves it out
                if (node.checkable && e.getX() < tree.getPathBounds(path).x + new ClassCheckBox().getPreferredSize().width) {
                    if (node.isSelected()) {
                        // The mapping "" leaves the class out; removing the mapping lets its COM
                        // name fall back to the simple name.
                        mappings.put(node.getFullClassname(), "");
                    } else {
                        mappings.remove(node.getFullClassname());
                    }
                    // valueChanged fires only when the path changes, so the editor is also set
                    // directly for a node that was already selected.
                    tree.setSelectionPath(path);
                    editor.setCurrentClassNode(node);
                    tree.repaint();
                }
            }
        });
        editor = new MappingEditorPanel(mappings, messageLabel);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editor));
    }

    void addClass(ClassInfo info) {
        // Inserting through the model tells the tree of the new row; expanding the hidden root
        // keeps its children shown.
        treeModel.insertNodeInto(new ClassNode(info, mappings), root, root.getChildCount());
        tree.expandPath(new TreePath(root));
    }

    Map getNameMappings() {
        return mappings;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // Null when the selection is cleared; the editor then keeps its node.
        TreePath path = e.getNewLeadSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof ClassNode) {
            editor.setCurrentClassNode((ClassNode)path.getLastPathComponent());
            tree.repaint();
        }
    }
}
