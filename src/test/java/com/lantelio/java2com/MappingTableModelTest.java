/*
 * Exercises the model behind the name-mappings window without a display. ClassNode wraps an
 * analysed class, or the global mappings when given an empty name, and lists its members as rows,
 * and MappingTableModel writes edits to those rows into the shared mappings table. The first test
 * follows the edits through to the output of Main.writeTypeLibrary. The second checks that
 * renaming a global mapping moves its value and that a global mapping shows on a class's matching
 * member. classPath is also used by MainDialogTest.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lantelio.java2com.example.Point;
import com.lantelio.java2com.example.Shape;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JTable;
import javax.swing.JTree;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The logic behind the name mappings window: class nodes and their table, headless. */
public class MappingTableModelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A class path naming Shape, as the main windows take it. */
    static String classPath(File dir) throws Exception
    {
        // The zip's single entry carries Shape's name and no content.
        File names = new File(dir, "classes.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(names));
        zip.putNextEntry(new ZipEntry("com/lantelio/java2com/example/Shape"));
        zip.close();
        return names.getPath();
    }

    /**
     * Returns the row of a member by its displayed name, such as area() or corner(int); if the
     * member is absent, the test fails with that name.
     */
    private static int row(ClassNode node, String name)
    {
        for (int i = 0; i < node.getFieldCount(); i++) {
            if (node.getFieldName(i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void editsInTheTableReachTheGeneratedTypeLibrary() throws Exception
    {
        Hashtable mappings = new Hashtable();
        String classPath = classPath(tmp.getRoot());
        // as MainDialog's Names and NameMappingsDialog join them: analysis, sorted infos, a node per class
        Vector infos = new Vector(Main.analyzeClasses(classPath, null, "shapes", mappings).values());
        // Sorting by name puts com.lantelio.java2com.example.Point before ...Shape, so index 0 is
        // Point and index 1 is Shape.
        Collections.sort(infos, new ClassNameComparator(null));
        ClassNode point = new ClassNode((ClassInfo) infos.get(0), mappings);
        ClassNode shape = new ClassNode((ClassInfo) infos.get(1), mappings);
        assertEquals("com.lantelio.java2com.example.Shape", shape.toString());

        // The model is given the same mappings table as the nodes and the generator below.
        MappingTableModel model = new MappingTableModel(mappings);
        model.setCurrentClassNode(shape);
        // The COM name is cut at the parenthesis, so "Surface(x)" is stored as Surface, as the
        // read-back below shows.
        model.setValueAt("Surface(x)", row(shape, "area()"), MappingTableModel.COLUMN_COM_NAME);
        // Clearing the flag leaves name out, after which its COM name cell is no longer editable.
        model.setValueAt(Boolean.FALSE, row(shape, "name"), MappingTableModel.COLUMN_FLAG);
        assertFalse(model.isCellEditable(row(shape, "name"), MappingTableModel.COLUMN_COM_NAME));
        assertEquals("Surface", model.getValueAt(row(shape, "area()"), MappingTableModel.COLUMN_COM_NAME));
        // Rendering each column of row 0 through a real JTable checks that the model's values suit
        // the table's renderers without throwing.
        JTable table = new JTable(model);
        for (int c = 0; c < model.getColumnCount(); c++) {
            table.prepareRenderer(table.getCellRenderer(0, c), 0, c);
        }
        // the class checkbox: Point left out
        mappings.put(point.getFullClassname(), "");
        ClassTreeCellRenderer renderer = new ClassTreeCellRenderer();
        renderer.getTreeCellRendererComponent(new JTree(), point, false, false, true, 0, false);
        // With Point's full name mapped to "", the renderer shows its checkbox cleared.
        assertFalse(renderer.check.isSelected());
        // Shape stays selected and is marked dirty by the edits above.
        assertTrue(shape.isSelected() && shape.isDirty());

        File out = tmp.newFolder("out");
        try {
            // The library file is written before the FileNotFoundException ends the call, so the
            // exception is caught and the file is read next.
            Main.writeTypeLibrary(out.getPath(), classPath, "shapes", null, mappings);
        } catch (FileNotFoundException stoppedByTheHiddenFileName) {
        }
        String odl = new String(Files.readAllBytes(new File(out, "shapes").toPath()));
        // corner returns VARIANT because Point was left out, and area carries the Surface name.
        assertTrue(odl, odl.contains("] double Surface();") && odl.contains("VARIANT corner("));
        // Neither the cleared name field nor the excluded Point appears in the output.
        assertFalse(odl, odl.contains("BSTR name") || odl.contains("dispinterface Point"));
    }

    @Test
    public void globalMappingsAreRenamedAndOverrideClassMembers() throws Exception
    {
        Hashtable mappings = new Hashtable();
        mappings.put("side", "Length");
        // The analysis fills Main.classesAnalyzed, from which the Shape node below is taken.
        Main.analyzeClasses(classPath(tmp.getRoot()), null, "shapes", mappings);
        // The empty class name gives the global node, whose one row is the bare "side" mapping.
        ClassNode global = new ClassNode("", mappings);
        assertEquals(1, global.getFieldCount());
        MappingTableModel model = new MappingTableModel(mappings);
        model.setCurrentClassNode(global);
        model.addGlobalMapping("corner", "Vertex");
        // Renaming row 0 from side to area moves its value: area now maps to Length and side is
        // gone.
        model.setValueAt("area", 0, MappingTableModel.COLUMN_NAME);
        assertEquals("Vertex", mappings.get("corner"));
        assertEquals("Length", mappings.get("area"));
        assertNull(mappings.get("side"));

        ClassNode shape = new ClassNode((ClassInfo) Main.classesAnalyzed.get(Shape.class), mappings);
        model.setCurrentClassNode(shape);
        int corner = row(shape, "corner(int)");
        // corner(int) has no entry of its own, yet the global corner mapping shows on it: the
        // mapped icon, Vertex as its COM name, and a flag that cannot be edited.
        assertSame(MappingTableModel.mappedIcon, model.getValueAt(corner, MappingTableModel.COLUMN_ICON));
        assertEquals("Vertex", model.getValueAt(corner, MappingTableModel.COLUMN_COM_NAME));
        assertFalse(model.isCellEditable(corner, MappingTableModel.COLUMN_FLAG));
    }
}
