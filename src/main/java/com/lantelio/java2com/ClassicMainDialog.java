package com.lantelio.java2com;

import java.util.Hashtable;

/**
 * The classic main window: the main window with the plain AWT name editor.
 */
class ClassicMainDialog extends MainDialog {

    void editNames(Hashtable classInfos) {
        // Same flow as MainDialog, but the AWT NameEditorDialog edits the shared mappings.
        new NameEditorDialog(this, classInfos, mappings).setVisible(true);
    }

    public static void main(String[] args) {
        new ClassicMainDialog().setVisible(true);
    }
}
