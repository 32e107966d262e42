package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * A TreeCellRenderer that shows checkable mapping nodes as a checkbox
 * plus a label and hands all other nodes to a default renderer.
 */
class ClassTreeCellRenderer 
	extends JPanel 
	implements TreeCellRenderer {

	/** the checkbox for the cell */
	protected ClassCheckBox     check;

	/** the class name label or package name label */
	protected JLabel            label;

	/** icon to use for leaf nodes */
	protected ImageIcon         classIcon = null;
	
	/** a default TreeCellRenderer used for all other nodes */
	DefaultTreeCellRenderer 	defaultRenderer;

	/**
	 * Create the renderer and call all needed initialization
	 */
    public ClassTreeCellRenderer() {
        super();
		defaultRenderer = new DefaultTreeCellRenderer();
        setLayout(null);
        add(check = new ClassCheckBox());
        add(label = new JLabel());
		check.setBackground(UIManager.getColor(decode("")));
        classIcon = new ImageIcon( getClass().getResource(decode("")) );
    }

	/**
	 * Return a Renderer that renders the given Node
	 */
    public Component getTreeCellRendererComponent(
		JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus
	) {
		int flag = GenNetClassLoader.controlFlag;
		// process only checkable MappingTreeNode entries
        if ( 
            (value instanceof MappingTreeNode)
         && (((MappingTreeNode)value).checkable)
        ) {

            final MappingTreeNode node = (MappingTreeNode)value;

            setEnabled(tree.isEnabled());
            check.setSelected(node.isSelected());
            check.setDirty(node.isDirty());

            // fill in the Label for the CheckBox Cell
            final String stringValue = tree.convertValueToText(node, sel, expanded, leaf, row, hasFocus);
            label.setFont(tree.getFont());
            label.setText(stringValue);
            if (leaf) {
                label.setIcon( classIcon );
                if (flag == 0) return this;
            }

            if (expanded) {
                label.setIcon( UIManager.getIcon(decode("")) );
                if (flag == 0) return this;
            }

            label.setIcon( UIManager.getIcon(decode("")) );
            return this;
        }
        else {
			// if it's not a checkable MappingTreeNode use a DefaultTreeCellRenderer
			return defaultRenderer.getTreeCellRendererComponent
			(
			  tree, value, sel, expanded, leaf, row, hasFocus
			);
        }
    }
    
	/**
	 * Returns the preferred size
	 * @return the preferred size
	 */
    public Dimension getPreferredSize() {
		Dimension checkDim = check.getPreferredSize();
		Dimension labelDim = label.getPreferredSize();
		return new Dimension(
			checkDim.width  + labelDim.width,
			(checkDim.height < labelDim.height)? labelDim.height: checkDim.height
		);
    }

	/**
	 * Do the internal layout
	 */
    public void doLayout() {
        final Dimension checkDim = check.getPreferredSize();
        final Dimension labelDim = label.getPreferredSize();
        int       checkY = 0;
        int       labelY = 0;

        if (checkDim.height < labelDim.height) {
            checkY = (labelDim.height - checkDim.height) / 2;
			if (GenNetClassLoader.controlFlag != 0) {
				labelY = (checkDim.height - labelDim.height) / 2;
			}
        } else {
            labelY                   = (checkDim.height - labelDim.height) / 2;
        }

        check.setLocation(0, checkY);
        check.setBounds(0, checkY, checkDim.width, checkDim.height);
        label.setLocation(checkDim.width, labelY);
        label.setBounds(checkDim.width, labelY, labelDim.width, labelDim.height);
    }

	/**
	 * Set the color for the renderer
	 * @param color
	 */
    public void setBackground(Color color) {
        if (color instanceof ColorUIResource) {
            color = null;
        }
        super.setBackground(color);
    }

    /**
     * Decodes an encoded string constant
     */
    private static String decode(String enc) {
        char[] dec  = enc.toCharArray();
        int    len  = dec.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 95;
                    break;
            }
            dec[i] = (char)(dec[i] ^ key);
        }
        return new String(dec);
    }
}
