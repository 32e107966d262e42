/*
 * Fills MainDialog's fields and calls its action handler as a button press would, then inspects
 * the output folder and the status field. Each test gets a fresh window and a temporary folder
 * whose class path names Shape, so generation starts from the example classes. Generation writes
 * one file, named after the trimmed library name, with a dispinterface for each analysed class.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's Generate, driven as its button does; needs a display (Xvfb in CI). */
public class MainDialogTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainDialog dialog;

    @Before
    public void openWindow() throws Exception
    {
        // On a headless system the assumption fails here, before dialog is assigned, so the test
        // is skipped.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        dialog = new MainDialog();
        dialog.classPathField.setText(MappingTableModelTest.classPath(tmp.getRoot()));
        dialog.outputDirectoryField.setText(tmp.newFolder("out").getPath());
    }

    @After
    public void closeWindow()
    {
        // dialog stays null when the @Before assumption skipped the test, and JUnit still runs
        // @After in that case.
        if (dialog != null) {
            dialog.dispose();
        }
    }

    private void press(Button button)
    {
        // Builds the event that AWT would send for this button, with the button as source and its
        // label as command, and passes it straight to the dialog's handler.
        dialog.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    @Test
    public void generateWritesTheTypeLibraryUpToTheHiddenFileName() throws Exception
    {
        // The surrounding blanks are trimmed, so the file written below is named shapes.
        dialog.libraryNameField.setText(" shapes ");
        press(dialog.generateButton);
        String odl = new String(Files.readAllBytes(new File(tmp.getRoot(), "out/shapes").toPath()));
        assertTrue(odl, odl.contains("dispinterface Shape {") && odl.contains("dispinterface Point {"));
        // Only the library file is written; no wrapper sources appear in the output folder.
        assertArrayEquals(new String[] {"shapes"}, new File(tmp.getRoot(), "out").list());
    }

    @Test
    public void libraryNameEmptyOrWithABlankIsReportedAndNothingWritten() throws Exception
    {
        // The status is preset so that the assertion proves Generate replaced it.
        dialog.statusField.setText("before");
        press(dialog.generateButton);
        assertEquals(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED, dialog.statusField.getText());
        dialog.libraryNameField.setText("sha pes");
        dialog.statusField.setText("before");
        press(dialog.generateButton);
        assertEquals(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE, dialog.statusField.getText());
        // Neither refusal wrote anything into the output folder.
        assertArrayEquals(new String[0], new File(tmp.getRoot(), "out").list());
    }
}
