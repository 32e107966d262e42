/*
 * Runs the licence tool's main method in-process and checks what it prints on standard error, and
 * tests its private expiry check. Each test passes arguments through stderrOf and compares the
 * captured lines exactly, so adding or rewording an output line breaks these assertions. isExpired
 * is reached through reflection.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantelio.jintegra.Version;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JintegraLicenseToolTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * System.err is swapped for a UTF-8 buffer and restored in finally, so a main that throws
     * still leaves later output on the real stream.
     */
    private static String[] stderrOf(String... args) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            JintegraLicenseTool.main(args);
        } finally {
            System.setErr(saved);
        }
        // \R matches any line break and the -1 limit keeps trailing empty strings, so "x\n"
        // becomes {"x", ""} rather than {"x"}.
        return bytes.toString("UTF-8").split("\\R", -1);
    }

    @Test
    public void noArgumentPrintsOnlyTheUsageLine() throws Exception
    {
        // Expects a single line break and nothing else: an empty first line plus the empty
        // remainder after it.
        assertArrayEquals(new String[] {"", ""}, stderrOf());
    }

    @Test
    public void listReportsAJarWithoutLicenceEntry() throws Exception
    {
        // The jar holds only a.txt, so it carries no licence entry for the tool to report.
        File jar = folder.newFile("plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a.txt"));
            out.write('a');
        }
        String[] lines = stderrOf("", jar.getPath());
        // version, the jar looked at, the jar without entry, a note; no listing follows
        assertArrayEquals(new String[] {Version.getVersion(), jar.getPath(), jar.getPath(), "", ""}, lines);
    }

    @Test
    public void isExpiredCountsWholeDaysFromTheIssueDate() throws Exception
    {
        Method isExpired = JintegraLicenseTool.class.getDeclaredMethod("isExpired", String.class, int.class);
        isExpired.setAccessible(true);
        JintegraLicenseTool tool = new JintegraLicenseTool();
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // With day = 86,400,000 ms, an issue time ten days and one minute ago is past a 10-day
        // limit, nine days ago is not, and an unparseable issue string counts as expired.
        assertTrue((Boolean) isExpired.invoke(tool, "" + (now - 10 * day - 60000), 10));
        assertFalse((Boolean) isExpired.invoke(tool, "" + (now - 9 * day), 10));
        assertTrue((Boolean) isExpired.invoke(tool, "not a date", 10));
    }
}
