/*
 * Tests wrapper generation end to end over the example Shape and Point classes.
 * Main.analyzeClasses takes Shape's name from a zip and reaches Point through it, each
 * ClassWrapper writes a Java source file, and the system compiler must accept the result.
 * ClassWrapper and Main keep their work in static fields (the queue, the analysed table, the name
 * mappings, the UUID cache and the wrappersWillNotCompile flag), so tests that build wrappers
 * directly first replace the ones they rely on. Name mappings are keyed by the toString of a
 * Method, Field or Class, or by a bare member name, and map to a new name or to "" to leave the
 * item out.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantelio.java2com.example.Point;
import com.lantelio.java2com.example.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassWrapperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Main.analyzeClasses over a class path that names Shape alone. */
    private Hashtable analyze(Hashtable mappings) throws Exception
    {
        // The entry has no content; it carries only Shape's class name, with no .class suffix.
        File names = tmp.newFile("classes.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(names));
        zip.putNextEntry(new ZipEntry("com/lantelio/java2com/example/Shape"));
        zip.close();
        // The returned table is keyed by the analysed Class objects, as the key-set check below
        // relies on; "shapes" is the library name.
        return Main.analyzeClasses(names.getPath(), null, "shapes", mappings);
    }

    private static String generate(Hashtable classes, File out) throws Exception
    {
        // The flag is static, so it is cleared here and the checks after generate see only this
        // run's result.
        ClassWrapper.wrappersWillNotCompile = false;
        for (Enumeration e = classes.elements(); e.hasMoreElements();) {
            ((ClassWrapper) e.nextElement()).generate(null, out.getPath());
        }
        // Only Shape.java is returned; the other wrappers, such as Point.java, stay on disk for
        // the compile step.
        return new String(Files.readAllBytes(new File(out, "Shape.java").toPath()));
    }

    @Test
    public void analysedClassesGetWrappersThatCompile() throws Exception
    {
        Hashtable classes = analyze(new Hashtable());
        // Point is reached through the return type of Shape.corner, so analysing Shape alone
        // yields both classes.
        assertEquals(new HashSet(Arrays.asList(Shape.class, Point.class)), classes.keySet());
        File out = tmp.newFolder("out");
        String shape = generate(classes, out);
        assertFalse(ClassWrapper.wrappersWillNotCompile);
        // corner keeps its Point return type, and its parameter is renamed p0.
        assertTrue(shape, shape.contains("public com.lantelio.java2com.example.Point corner(int p0)"));
        // The compile class path is the directory or jar that the example classes were loaded
        // from, found through Shape's code source.
        String examples = new File(Shape.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp", examples,
            new File(out, "Shape.java").getPath(), new File(out, "Point.java").getPath());
        // A status of 0 means both generated sources compiled against the example classes.
        assertEquals(0, rc);
    }

    @Test
    public void wrapperOutsideAJavaPackageNameIsFlagged() throws Exception
    {
        // These statics are shared with the other tests and with the constructor, which queues
        // referenced classes into Main.classesToAnalyze, so they are replaced before use.
        Main.classesToAnalyze = new Vector();
        Main.classesAnalyzed = new Hashtable();
        ClassWrapper.setNameMappings(new Hashtable());
        ClassWrapper.wrappersWillNotCompile = false;
        // "null" is the library name that the batch job reads today
        new ClassWrapper(Point.class, "null").generate(null, tmp.getRoot().getPath());
        // With the library name "null", generate raises the shared flag.
        assertTrue(ClassWrapper.wrappersWillNotCompile);
    }

    @Test
    public void constructorQueuesReferencedClassesButNotItselfNorJdkTypes() throws Exception
    {
        Main.classesToAnalyze = new Vector();
        Main.classesAnalyzed = new Hashtable();
        ClassWrapper.setNameMappings(new Hashtable());
        // Point.around(Shape) returns Point[]; its fields are doubles
        new ClassWrapper(Point.class, "p");
        // Only Shape is queued: Point itself is not, the double fields add nothing, and Point[]
        // adds nothing beyond Point.
        assertEquals(Arrays.asList(Shape.class), Main.classesToAnalyze);
        // Queuing is idempotent: an already queued Shape, the JDK type String and the primitive
        // int all leave the size at one.
        ClassWrapper.queueType(Shape.class);
        ClassWrapper.queueType(String.class);
        ClassWrapper.queueType(int.class);
        assertEquals(1, Main.classesToAnalyze.size());
        Main.classesToAnalyze.clear();
        // A class that is already present in classesAnalyzed is skipped as well.
        Main.classesAnalyzed.put(Shape.class, "analysed");
        ClassWrapper.queueType(Shape.class);
        assertTrue(Main.classesToAnalyze.isEmpty());
    }

    @Test
    public void nameMappingsRenameAndExcludeWrappersMembersAndClasses() throws Exception
    {
        Hashtable mappings = new Hashtable();
        // There are four kinds of key. A Method's toString renames that one method, a Field's
        // toString mapped to "" drops that field, a bare member name applies by name alone, and a
        // Class's toString mapped to "" drops the whole class.
        mappings.put(Shape.class.getMethod("area").toString(), "Surface");
        mappings.put(Shape.class.getField("name").toString(), "");
        mappings.put("side", "Length");
        mappings.put(Point.class.toString(), "");
        Hashtable classes = analyze(mappings);
        File out = tmp.newFolder("out");
        String shape = generate(classes, out);
        // The renamed side appears as a setLength property setter, and area appears as Surface.
        assertTrue(shape, shape.contains("public double Surface()") && shape.contains("setLength(double value)"));
        // The absence of a getname accessor shows the name field was dropped, and the absence of
        // Point.java shows the class was excluded from generation.
        assertFalse(shape, shape.contains(" area(") || shape.contains("getname"));
        assertFalse(new File(out, "Point.java").exists());
    }

    @Test
    public void iidsComeFromTheUuidCacheOrAreKeptInIt() throws Exception
    {
        Main.classesToAnalyze = new Vector();
        Main.classesAnalyzed = new Hashtable();
        // The cache maps class names to IID strings and is installed through a static setter, so
        // it outlives this test.
        Hashtable cache = new Hashtable();
        cache.put(Point.class.getName(), "kept");
        ClassWrapper.setUuidCache(cache);
        String iid = new ClassWrapper(Shape.class, "p").getIid();
        // Shape had no entry, so its first wrapper made an IID and stored it, and a second wrapper
        // reads the same value back.
        assertEquals(iid, new ClassWrapper(Shape.class, "p").getIid());
        assertEquals(iid, cache.get(Shape.class.getName()));
        // A cached value is used as it stands, so "kept" comes back unchanged; formatUuid wraps it
        // in braces and upper-cases it.
        assertEquals("kept", new ClassWrapper(Point.class, "p").getIid());
        assertEquals("{KEPT}", ClassWrapper.formatUuid("kept"));
    }
}
