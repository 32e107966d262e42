package com.lantelio.java2com;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

/**
 * The checkbox of a class in the class tree; a class with its own name
 * mappings ("dirty") gets a frame around the box.
 */
class ClassCheckBox extends JCheckBox {

    ClassCheckBox() {
        // The frame is always set, but JCheckBox paints it only after setDirty(true).
        setBorder(BorderFactory.createLineBorder(MappingEditorPanel.borderColor));
    }

    void setDirty(boolean dirty) {
        setBorderPainted(dirty);
    }
}
