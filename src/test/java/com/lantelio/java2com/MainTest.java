/*
 * Runs Main both in-process and as a separate JVM, checking its printed output, its exit status
 * and the type library it writes, and reads a small settings document through SettingsParser. The
 * settings-file job runs from a temporary directory laid out so that the relative paths in the
 * example settings resolve, and its combined output is compared exactly.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void twoArgumentsPrintTheEmptyHelpLine() throws Exception
    {
        // System.out is captured in UTF-8 and restored in finally.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Main.main(new String[] {"a", "b"});
        } finally {
            System.setOut(saved);
        }
        // Two arguments print only one platform line separator.
        assertEquals(System.lineSeparator(), bytes.toString("UTF-8"));
    }

    /** Main with a settings file, as README runs it, in a directory laid out like the project's. */
    @Test
    public void settingsFileJobWritesTheTypeLibraryUpToTheHiddenFileName() throws Exception
    {
        File dir = tmp.getRoot();
        // target/example/classes.zip names Shape, the directory null makes opening a file called
        // null fail, and the symbolic link lets the child JVM reach the compiled example classes
        // under its own target/test-classes.
        new File(dir, "target/example").mkdirs();
        new File(dir, "null").mkdir();
        Files.createSymbolicLink(new File(dir, "target/test-classes").toPath(),
            new File("target/test-classes").getAbsoluteFile().toPath());
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "target/example/classes.zip")));
        zip.putNextEntry(new ZipEntry("com/lantelio/java2com/example/Shape"));
        zip.close();

        // The job is expected to end with exit status 1.
        String out = run(dir, new File("examples/java2com/settings.xml").getAbsolutePath(), 1);
        // a line per class analysed, one for the library, then the hidden file name stops it
        assertTrue(out, out.startsWith("\n\n\njava.io.FileNotFoundException: null (Is a directory)\n"));
        // The library was written into the null directory, as null/null, before the failure.
        String odl = new String(Files.readAllBytes(new File(dir, "null/null").toPath()));
        assertTrue(odl, odl.contains("dispinterface Shape {") && odl.contains("dispinterface Point {"));
        // The int parameter maps to long and the Point return to Point*, with corner at dispatch
        // id 4.
        assertTrue(odl, odl.contains("[id(4)] Point* corner([in] long p0);"));

        // A settings file that does not exist prints only a line break and exits with status 0.
        assertEquals("\n", run(dir, "missing.xml", 0));
    }

    /** The settings file reader takes an escaped less-than (the entity it knows, whose name is empty) as text. */
    @Test
    public void settingsTextKeepsAnEscapedLessThan() throws Exception
    {
        // The parser reads straight from the string through a two-character pushback buffer, with
        // no file involved.
        XmlElement root = new SettingsParser(new PushbackReader(new StringReader("<classPath>a&;b</classPath>"), 2));
        assertEquals("a<b", root.text);
    }

    private static String run(File dir, String arg, int status) throws Exception
    {
        // The child uses the same Java installation with only target/classes on its class path. It
        // runs in dir so that relative paths resolve there, and standard error is merged into
        // standard output so the exception text arrives in order.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            new File("target/classes").getAbsolutePath(), "com.lantelio.java2com.Main", arg)
            .directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe cannot block while the
        // test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(status, p.waitFor());
        return out;
    }
}
