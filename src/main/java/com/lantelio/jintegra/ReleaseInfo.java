package com.lantelio.jintegra;

import java.io.InputStream;
import java.util.Properties;

/**
 * The name and version of this release, as the build wrote them into
 * release.properties beside this class.
 */
final class ReleaseInfo
{
    static final String VERSION;
    static final String TITLE;

    static {
        Properties release = new Properties();
        try (InputStream in = ReleaseInfo.class.getResourceAsStream("release.properties")) {
            release.load(in);
        } catch (Exception e) {
            // A missing or unreadable release.properties makes this class unusable; later uses
            // fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        VERSION = release.getProperty("version");
        // VERSION must be set first; a missing name property makes the title start with "null".
        TITLE = release.getProperty("name") + " " + VERSION;
    }

    private ReleaseInfo() {}
}
