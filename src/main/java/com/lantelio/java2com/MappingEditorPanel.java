/*
 * Builds the editing view for one ClassNode: a title panel holding the class name and a toolbar,
 * above a single-selection JTable backed by MappingTableModel. setCurrentClassNode swaps in a
 * node, showing the add/remove toolbar for a global-mapping node or the custom-name toolbar for
 * other nodes, and loads the class's custom name from the mappings Hashtable. All edits go into
 * that one Hashtable, which the table model also reads and writes, so the caller's map holds the
 * result. Button, checkbox and text-field events come through actionPerformed and focusLost, and
 * row selection through valueChanged. setCurrentClassNode must run before any handler, since they
 * all read currentNode or the model's node.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides an editor panel for the selected node. The editor
 * edits the mapping rules of the node and its fields.
 *
 */
class MappingEditorPanel
	extends       JPanel
	implements    ActionListener,
	               FocusListener,
	               ListSelectionListener
{
    /**
     * Palette shared by the styling calls: setEnabled(true) restores textColor, gridColor and
     * headerColor on the table and header, and setEnabled(false) replaces them with light gray.
     */
    static final Color textColor       = Color.black;

    static final Color gridColor       = new Color(186, 216, 246);
    static final Color headerColor     = new Color(194, 228, 248);

    /**
     * The single-int Color constructor ignores bits 24 to 31, so these hex colors are fully opaque
     * whatever their top byte holds.
     */
    static final Color panelColor      = new Color(0x00eaf4fa);
    static final Color titleColor      = new Color(0x001fa3ff);
    static final Color borderColor     = new Color(0x0045b9fb);

    /** actually selected node */
    ClassNode           currentNode = null;
    /** map to receive the mapping information */
    Hashtable           mappings    = null;

    /**
     * Label owned by the caller; valueChanged writes the selected field's hint text and fieldIcon
     * into it, or clears both.
     */
    JLabel				    statusLabel   = null;
    JTable              table       = null;
    MappingTableModel   tableModel  = null;
    TableHeaderRenderer headerRenderer = null;
    JScrollPane         scrollPane;
    JLabel			     	titleLabel    = null;
    JPanel              titlePanel  = null;
    JToolBar            globalToolBar = null;
    JButton             addButton   = null;
    JButton             removeButton= null;
    JToolBar            classToolBar= null;
    JCheckBox           customNameCheck = null;
    JTextField          nameField   = null;
    JLabel              hintLabel   = null;

    /**
     * Counts add-button presses over the panel's life and is never decremented, so every new
     * global mapping gets a larger number suffix than the one before, even after removals.
     */
    int                 mappingCount= 0;

    /** icon for class fields */
    ImageIcon           fieldIcon = new ImageIcon( getClass().getResource(decode("")) );

	/**
	 * Constructor
	 * @param names Map containing the mapping names
	 * @param statusLabelArg the label to display the mapping hint in
	 */
    MappingEditorPanel(
        Hashtable names,
        JLabel statusLabelArg
    ) {
        // The Hashtable is kept by reference and is also handed to the table model below, so panel
        // and model edit one shared map.
        mappings      = names;
		statusLabel   = statusLabelArg;

        setLayout(new BorderLayout());

        /*create toolbar for global mappings (add/remove mappings)*/{

            // Shown only while the current node is the global-mapping node; setCurrentClassNode
            // puts it into the title panel in place of classToolBar.
            globalToolBar = new JToolBar();
            globalToolBar.setFloatable(false);

            addButton = new JButton(
                decode(""),
                new ImageIcon( getClass().getResource(decode("")) )
            );
            removeButton = new JButton(
                decode(""),
                new ImageIcon( getClass().getResource(decode("")) )
            );

            globalToolBar.add (addButton);
            globalToolBar.add (removeButton);

            // Both buttons report to actionPerformed, which tells them apart by event source.
            addButton.addActionListener(this);
            removeButton.addActionListener(this);
                // Border 1 with a null border color gives each button a 1-pixel empty border, plus
                // a 1-pixel margin on all sides.
                applyButtonStyle(
                    addButton,
                    null, panelColor,
                    1, null,
                    1
                );
                applyButtonStyle(
                    removeButton,
                    null, panelColor,
                    1, null,
                    1
                );
                // Border 2 with no color gives the toolbar a 2-pixel empty border.
                applyStyle(globalToolBar, null, panelColor, 2, null);

        }

        /*create toolbar for classes (custom name checkbox + textfield)*/{

            // Used for non-global nodes: customNameCheck decides whether the class keeps a COM
            // name and nameField holds that name; an empty string stored under the class name
            // marks the class as unchecked.
            classToolBar = new JToolBar();
            classToolBar.setFloatable(false);

            nameField = new JTextField();
            customNameCheck = new JCheckBox(decode(""));
            hintLabel       = new JLabel(
                decode("")
            );
            applyStyle(classToolBar,     null, panelColor, 2, null);
            applyStyle(customNameCheck,  null, panelColor, 2, null);
            // Border -1 leaves the hint label with no border at all.
            applyStyle(hintLabel,        null, null , -1, null);
            // A non-null border color gives the name field a 1-pixel line border in the header
            // color.
            applyStyle(nameField,        null, null , 1, headerColor);

            classToolBar.add (customNameCheck);
            classToolBar.addSeparator();
            classToolBar.add (hintLabel);
            classToolBar.add (nameField);

            // The typed name is committed both on Enter, through actionPerformed, and on focus
            // loss, through focusLost; both paths end in commitName.
            nameField.addActionListener(this);
            nameField.addFocusListener (this);
            customNameCheck.addActionListener(this);
        }

		// The model gets the same Hashtable, so values it writes from cell edits are seen by this
		// panel's lookups too.
		this.tableModel = new MappingTableModel (names);
        table  = new JTable(tableModel);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        table.setGridColor(gridColor);
        // Single selection lets valueChanged and the remove button work from getSelectedRow alone.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        applyStyle(table, null, Color.white, -1, null);

        table.getSelectionModel().addListSelectionListener(this);

        applyStyle(table.getTableHeader(), null, headerColor, -1, null);

        // Kept in a field so setEnabled can recolor the header background when the editors are
        // turned on or off.
        headerRenderer = new TableHeaderRenderer(headerColor);
        table.getTableHeader().setDefaultRenderer( headerRenderer );

        // A minimum width of 1 lets the user shrink the narrow flag column almost to nothing; it
        // starts at 35 pixels.
        table.getColumnModel().getColumn(MappingTableModel.COLUMN_FLAG).setMinWidth(1);
        table.getColumnModel().getColumn(MappingTableModel.COLUMN_FLAG).setPreferredWidth(35);

        applyStyle(this,    null, Color.white, -1, null);

        scrollPane = new JScrollPane( table );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        applyStyle(scrollPane, null, headerColor, 0, null);
        scrollPane.getViewport().setBackground( Color.white );
        add (scrollPane, decode(""));

        /*create titlepanel*/{
            // Shows the node's full class name, filled in by setCurrentClassNode.
            this.titleLabel = new JLabel();
            applyStyle(this.titleLabel, titleColor, Color.white, -1, null);
            // Set after applyStyle because applyStyle always overwrites the font with a 10-point
            // one.
            titleLabel.setFont( new Font(decode(""), Font.PLAIN, 20) );
            titleLabel.setHorizontalTextPosition(JLabel.CENTER);
            titleLabel.setHorizontalAlignment   (JLabel.CENTER);

            titlePanel = new JPanel(new BorderLayout());
            // Border 1 with borderColor gives the title panel a 1-pixel line border.
            applyStyle(this.titlePanel, null, Color.white, 1, borderColor);
            titlePanel.add (this.titleLabel, decode(""));

            add (titlePanel, decode(""));
        }
    }
 
    /**
     * Applies colors, font and border; a border of -1 removes the border,
     * a null border color gives an empty border of the given width.
     */
    private void applyStyle(
        JComponent c,
        Color foreGround,
        Color backGround,
        int border,
        Color borderColor
        ) {
		int flag = GenNetClassLoader.controlFlag;
			
        if (foreGround != null) {
            c.setForeground(foreGround);
        }
        if (backGround != null) {
            c.setBackground(backGround);
        }

        // Every component styled here gets the same 10-point plain font, replacing any font set
        // before the call.
        c.setFont (new Font(decode(""), Font.PLAIN, 10));

        // With GenNetClassLoader.controlFlag at zero the three border cases exclude each other: -1
        // gives no border, a null color an empty border of width border, any other color a line
        // border of that width.
        if (-1 == border) {
            c.setBorder(null);
			if (flag == 0) return;
        }
		if (null == borderColor) {
			c.setBorder ( BorderFactory.createEmptyBorder(border, border, border, border) );
			if (flag == 0) return;
		}
        c.setBorder ( BorderFactory.createLineBorder(borderColor, border) );
    }

    private void applyButtonStyle(
        AbstractButton b,
        Color foreGround,
        Color backGround,
        int border,
        Color borderColor,
        int margin
    ) {
        // Styles the button like any component, then sets an equal margin on all four sides; for
        // border -1 it also turns off the button's own border painting.
        applyStyle(b, foreGround, backGround, border, borderColor);
        b.setMargin( new Insets(margin, margin, margin, margin) );
        if (-1 == border) {
            b.setBorderPainted(false);
        }
    }

	/**
	 * Set a new class node 
	 * @param node the class node that should be displayed now
	 */
    public void setCurrentClassNode(ClassNode node) {
        // Ends any running cell edit first, so the pending value is written through setValueAt to
        // a row of the old node and not to one of the new node.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        // Clearing the selection makes valueChanged see no selected row and empty the status label
        // before the rows change.
        this.table.getSelectionModel().clearSelection();

        this.currentNode = node;
		this.tableModel.setCurrentClassNode(node);
        titleLabel.setText(node.getFullClassname());

        // The toolbar for this node kind is added to the title panel and the other one removed;
        // the setVisible calls below also hide the one not wanted.
        this.titlePanel.add(
            (this.currentNode.isGlobalMapping())?
                this.globalToolBar: this.classToolBar,
            decode("")
        );
        this.titlePanel.remove(
            (this.currentNode.isGlobalMapping())?
                this.classToolBar: this.globalToolBar
        );

        this.globalToolBar.setVisible(this.currentNode.isGlobalMapping());
        this.classToolBar.setVisible(!this.currentNode.isGlobalMapping());

        // For a class node an entry under its full class name is a custom COM name; an empty
        // string means unchecked and disables the editors, and with no entry the default COM name
        // is shown checked. Example: an entry of "" clears the checkbox and calls
        // setEnabled(false).
        if (this.currentNode.isClass()) {
            String customName
                  = (String)mappings.get(node.getFullClassname());
            if (customName != null) {
                nameField.setText           (customName);
                customNameCheck.setSelected ((! customName.equals("")));
				if (GenNetClassLoader.controlFlag != 0) {
					customNameCheck.setSelected (true);
					nameField.setText           (this.currentNode.getCOMName() );
				}
            } else {
                   customNameCheck.setSelected(true);
                   nameField.setText(this.currentNode.getCOMName() );
            }
            // A missing entry (null) is not equal to "", so a class with no entry stays enabled.
            setEnabled          (!"".equals(customName));
        } else {
            setEnabled          (true);
        }
        repaint();
    }

	/**
	 * Handles Button Actions in this page
	 * @param e the event that has occured
	 */
    public void actionPerformed(ActionEvent e) {
		int flag = GenNetClassLoader.controlFlag;
        // Checking drops the override so the class falls back to its default COM name, which is
        // put into nameField; unchecking stores an empty string, the marker setCurrentClassNode
        // reads as unchecked.
        if (e.getSource() == customNameCheck) {
            setEnabled(customNameCheck.isSelected());
            if (customNameCheck.isSelected()) {
                mappings.remove( currentNode.getFullClassname() );
                nameField.setText ( currentNode.getCOMName() );
				if (flag == 0) return;
            }
            mappings.put(
                currentNode.getFullClassname(),
                ""
            );
			if (flag == 0) return;
        }// if checkbox selection 

        if (e.getSource() == addButton) {
            mappingCount++;
            // Key and value both end with the running count, so repeated presses create distinct
            // entries; the model adds the key as a field of the current node.
            tableModel.addGlobalMapping(
                decode("") + mappingCount,
                decode("") + mappingCount
            );
            // The rectangle starts at the visible area's width and height and spans the whole
            // table height, asking the table to scroll toward the bottom where the new row is.
            table.scrollRectToVisible(
                new Rectangle(
                    (int)table.getVisibleRect().getWidth (),
                    (int)table.getVisibleRect().getHeight(),
					0, 
					table.getHeight()
                )
            );
			if (flag == 0) return;
        }// if add button pressed

        if (e.getSource()  == removeButton ) {

            // Without a selected row there is nothing to remove and the handler stops.
            if (table.getSelectedRow() == -1) {
                return;
            }
            
            // The Java name column holds the key the entry was stored under, so it is passed as
            // the mapping key to remove.
            tableModel.removeGlobalMapping(
                (String)tableModel.getValueAt(table.getSelectedRow(), MappingTableModel.COLUMN_NAME)
            );
			if (flag == 0) return;
        }
        
		if (e.getSource() == nameField) {
            commitName(nameField.getText());
        }
    }

	/**
	 * Enable/Disable components
	 * @param enabled true for enable, false for disable
	 */
    public void setEnabled(boolean enabled) {
        // Overrides setEnabled without calling the JPanel version, so the panel's own enabled
        // state is untouched; only the table, header, hint label and name field change.
        // customNameCheck is left enabled so the user can switch editing back on.
        if (enabled) {
            table.setEnabled(true);
            table.setForeground(textColor);
            table.setGridColor ( gridColor);
            this.headerRenderer.setBackground( headerColor);
            this.table.getTableHeader ().repaint();

            this.nameField.setEnabled (true);
            this.hintLabel.setForeground ( Color.black );
			if (GenNetClassLoader.controlFlag == 0) return;
        }
         this.nameField.setEnabled (false);
         table.setEnabled( false);
         table.setForeground  (Color.lightGray);
         table.setGridColor(Color.lightGray);
        headerRenderer.setBackground(Color.lightGray);
        this.hintLabel.setForeground (Color.lightGray);
        this.table.getTableHeader ().repaint();
    }

	/**
	 * Store the given name to the mappings hashtable unless it equals the default COM name
	 * @param name the name to store
	 */
    private void commitName(String name) {
        // Removing first and then storing only a differing name means that typing the default COM
        // name back clears the override. Example: default Foo, text Bar stores Bar; text Foo
        // removes the entry; an empty text stores "", which reads as unchecked.
        String className = currentNode.getFullClassname();
        mappings.remove(className);
        if (! name.equals( currentNode.getCOMName() )) {
            mappings.put(className, name);
        }
    }

	/**
	 * Component lost focus
	 * @param e the event that has occured
	 */
    public void focusLost(FocusEvent e) {
        // Commits when the user leaves the field without pressing Enter, so the typed name is not
        // lost.
        if ( e.getSource() == nameField ) {
            commitName(nameField.getText());
        }
    }

	/**
	 * Component gained focus
	 * @param e the event that has occured
	 */
    public void focusGained(FocusEvent e) {
    }

	/**
	 * Selection has changed
	 * @param e the event that has occured
	 */
    public void valueChanged(ListSelectionEvent e) {
        // A hint is shown only when the selected row's field has an entry under its bare name and
        // the current node is not itself the global-mapping node, that is, when a global mapping
        // covers this field.
        if (
            (table.getSelectedRow() != -1) &&
            (tableModel.getGlobalMapping(table.getSelectedRow())
             != null) &&
            (!tableModel.getCurrentNode().isGlobalMapping())
        ) {
            String fullFieldName =
                tableModel.getCurrentNode().getFieldName(table.getSelectedRow());
            // Cuts a parameter list off the name, e.g. foo(int) becomes foo, so the hint names the
            // bare member.
            if (fullFieldName.indexOf('(')  != -1) {
                fullFieldName
                    = (fullFieldName.substring(0, fullFieldName.indexOf('(') ));
            }
            statusLabel.setText(decode("") + fullFieldName + decode(""));
            statusLabel.setIcon( fieldIcon );
            if (GenNetClassLoader.controlFlag == 0) return;
        }
        // Any other selection state, including no selection, empties the status label and removes
        // its icon.
        statusLabel.setText("");
        statusLabel.setIcon( null );
    }

    /**
     * Decodes an encoded string constant
     */
    private static String decode(String enc) {
        // Undoes a position-keyed XOR: each char is XORed with one of five keys chosen by its
        // index mod 5; running it twice gives the input back and the length never changes.
        char[] dec  = enc.toCharArray();
        int    len  = dec.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 64;
                    break;
            }
            dec[i] = (char)(dec[i] ^ key);
        }
        return new String(dec);
    }
}
