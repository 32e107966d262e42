/*
 * Builds the AWT main window and routes its three buttons to Main's class analysis with the name
 * editor, to type-library generation, and to the licence dialog. All actions share one mappings
 * table, so names edited after an analysis carry into the next generate run. Messages and errors
 * go to the read-only status field. Subclasses choose the name editor by overriding editNames.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

/**
 * The main window: the classes to analyse, the output directory and the
 * type-library name, a status line, and the actions that edit the names,
 * generate the type library and show the licence.
 */
class MainDialog extends Frame implements ActionListener {

    TextField classPathField = new TextField(40);
    TextField outputDirectoryField = new TextField(System.getProperty("user.dir"), 40);
    TextField libraryNameField = new TextField(40);

    /** the status line that Main reports into */
    TextField statusField = new TextField(40);

    Button namesButton = new Button(Messages.NAMES);
    Button generateButton = new Button(Messages.GENERATE);
    Button licenseButton = new Button(Messages.LICENSE_INFORMATION);

    /** Java name -> COM name, kept from one action to the next */
    Hashtable mappings = new Hashtable();

    MainDialog() {
        super(Messages.MAIN_DIALOG_TITLE);
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // These constraints are set only on the fields, the button panel and the status line.
        // REMAINDER ends a row at each of them, so each label, left with default constraints,
        // shares the row of the field added after it. weightx 1 gives that field the spare width.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        setLayout(gbl);

        add(new Label(Messages.JAVA_CLASSES_AND_INTERFACES));
        add(classPathField);
        gbl.setConstraints(classPathField, gbc);
        add(new Label(Messages.OUTPUT_DIRECTORY));
        add(outputDirectoryField);
        gbl.setConstraints(outputDirectoryField, gbc);
        add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE));
        add(libraryNameField);
        gbl.setConstraints(libraryNameField, gbc);

        Panel buttonPanel = new Panel();
        buttonPanel.add(namesButton);
        buttonPanel.add(generateButton);
        buttonPanel.add(licenseButton);
        add(buttonPanel);
        gbl.setConstraints(buttonPanel, gbc);
        statusField.setEditable(false);
        add(statusField);
        gbl.setConstraints(statusField, gbc);

        namesButton.addActionListener(this);
        generateButton.addActionListener(this);
        licenseButton.addActionListener(this);
        addWindowListener(new WindowCloser(this));
        // Sizes the window to its parts' preferred sizes; the 40-column fields set its width.
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Trimmed once for every action; the class path goes on as typed, while the output
        // directory is trimmed where it is used.
        String libraryName = libraryNameField.getText().trim();
        try {
            if (e.getSource() == namesButton) {
                // Analyses the classes named in the class path field and opens the name editor
                // over the result.
                editNames(Main.analyzeClasses(classPathField.getText(), statusField, libraryName, mappings));
            } else if (e.getSource() == generateButton) {
                if (libraryName.length() == 0) {
                    statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
                    return;
                }
                // Trimming has already removed outer blanks, so this loop catches inner ones: "My
                // Lib" is refused, while " MyLib " passes as "MyLib".
                for (int i = 0; i < libraryName.length(); i++) {
                    if (Character.isWhitespace(libraryName.charAt(i))) {
                        statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
                        return;
                    }
                }
                // The mappings edited in the name editor decide the COM names that are written.
                Main.writeTypeLibrary(outputDirectoryField.getText().trim(), classPathField.getText(), libraryName, statusField, mappings);
            } else if (e.getSource() == licenseButton) {
                new LicenseDialog().show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
        }
    }

    /** Opens the editor of the name mappings over the analysed classes. */
    void editNames(Hashtable classInfos) {
        // The dialog edits mappings, the same table the generate action reads.
        new NameMappingsDialog(this, classInfos, mappings).setVisible(true);
    }

    public static void main(String[] args) {
        new MainDialog().setVisible(true);
    }
}
