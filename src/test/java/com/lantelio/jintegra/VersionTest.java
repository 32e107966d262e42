/*
 * Runs Version.main with System.out captured as UTF-8 and checks the printed layout: a title line
 * with the release version, a blank line, then JVM lines. It also checks that the version constant
 * has had its placeholder filled in and matches getVersion.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class VersionTest
{
    @Test
    public void printsReleaseTitleThenJvmLines() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Splits on any line break; limit -1 keeps the empty string after the final break, which
        // counts toward the 8.
        String[] lines = bytes.toString("UTF-8").split("\\R", -1);
        // A remaining "${" would mean the build never substituted the version.
        assertFalse(ReleaseInfo.VERSION.contains("${"));
        assertEquals("Systems and Networking " + ReleaseInfo.VERSION, lines[0]);
        assertEquals(Version.getVersion(), ReleaseInfo.VERSION);
        assertEquals("", lines[1]);
        // five JVM lines follow, then the final line break
        assertEquals(8, lines.length);
        assertTrue(lines[6].endsWith("null"));
    }
}
