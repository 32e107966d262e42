/*
 * Modal dialog that shows the loaded classes in a property panel for editing COM names, then
 * writes the result into a shared mapping table. The constructor puts the panel in one region and
 * a bottom row in another; the bottom row holds a message label and the cancel and ok buttons. It
 * then adds the class infos to the panel in sorted order. The panel receives the mapping table and
 * the message label. OK replaces the table's contents with the panel's mappings, while cancel
 * disposes without touching them.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class NameMappingsDialog extends Dialog implements ActionListener {
    
    private Hashtable mappings;
    
    private JButton okButton = new JButton(unscramble(""));
    
    private JButton cancelButton = new JButton(Messages.CANCEL);
    
    ClassPropertyPanel propertyPanel;
    JLabel messageLabel = null;
    /**
     * Loaded from a class resource when the dialog is built; displayMessage shows it beside the
     * text.
     */
    ImageIcon infoIcon = new ImageIcon(
			NameMappingsDialog.class.getResource(unscramble("")));
    
    NameMappingsDialog(Frame owner, Hashtable classInfos, Hashtable mappings) {
	super(owner, true);
	setTitle(unscramble(""));
	this.mappings = mappings;
	
	setLayout(new BorderLayout());
        
	JPanel middlePanel = new JPanel();
        middlePanel.setBorder(BorderFactory.createTitledBorder(unscramble("")));
               	     
        messageLabel = new JLabel("",null, JLabel.LEFT);
        messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        messageLabel.setFont(new Font(unscramble(""), Font.BOLD, 10));
        
        propertyPanel = new ClassPropertyPanel(mappings, messageLabel);
        
        middlePanel.setLayout(new BorderLayout());
        middlePanel.add(propertyPanel, unscramble(""));        
        add(middlePanel, unscramble(""));
    	
        okButton.addActionListener(this);
	cancelButton.addActionListener(this);
                
        Container bottomPanel = new JPanel( new GridBagLayout());        
        
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 0.0;  
        c.gridx = 0;
        c.insets = new Insets(2,2,2,2);
        c.fill = GridBagConstraints.BOTH;
        
        // The message label gets a wider left inset and weightx 1.0, so it takes the spare width
        // while the buttons at weightx 0.0 keep their preferred size on the right.
        c.insets = new Insets(2,10,2,2);        
        bottomPanel.add(messageLabel, c);
        
        c.gridx = 1;
        c.weightx = 0.0;  
        c.insets = new Insets(2,2,2,2);        
        c.anchor = GridBagConstraints.EAST;
        bottomPanel.add(cancelButton, c);        
        c.gridx = 2;
	bottomPanel.add(okButton, c);
        
        add(bottomPanel, unscramble(""));
	
	setSize(600,400);
        
        
        // The values are copied and sorted so the panel lists classes in comparator order rather
        // than hash-table order.
        Vector sortedInfos = new Vector(classInfos.values());
        Collections.sort(sortedInfos, new ClassNameComparator(this));

        for (int i=0; i < sortedInfos.size(); i++) {            	
            propertyPanel.addClass((ClassInfo)sortedInfos.get(i));        
        }
	
        // handle window closing correctly 
	addWindowListener(new WindowCloser(this));
    }
    
    /**
     * Sets both text and icon; clearMessage empties both.
     */
    public void displayMessage(String s) {
        messageLabel.setText(s);
        messageLabel.setIcon(infoIcon);        
    }
    
    public void clearMessage() {
        messageLabel.setText("");
        messageLabel.setIcon(null);        
    }
    

    public void actionPerformed(ActionEvent e) {
	
	if (e.getSource() == okButton) {
            // Clearing before putAll drops keys the panel no longer holds. The same table object
            // is kept, so code holding a reference to it sees the new contents.
            mappings.clear();
            mappings.putAll(propertyPanel.getNameMappings());
	    dispose();	        
            return;
        }
        else if (e.getSource() == cancelButton) {
            dispose();
            return;
        }
    }
    
    static Class resourceClass;
    /**
     * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked error,
     * so callers need no try block.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    	
	
		// unscramble the scrambled text - just does an XOR of the char
	private static String unscramble( String theString )
	{
		// The five XOR values repeat by position modulo 5 and differ from those in
		// NameEditorDialog, so text produced for one helper cannot be read back with the other.
		char[] cs = theString.toCharArray();
		for( int i = 0, length = cs.length; i < length; i++ )
		{
			cs[i] ^= (i % 5) == 0 ? 7 :
					  (i % 5) == 1 ? 61 :
					  (i % 5) == 2 ? 116 :
					  (i % 5) == 3 ? 83 : 31;
		}
		return new String(cs);
	}
    
}
