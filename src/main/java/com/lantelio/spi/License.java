package com.lantelio.spi;

/**
 * A license for licensed code, as com.dorrotor.license.LicenseFactory hands it out.
 */
public interface License
{
    /**
     * Checks that the license allows the current operation: returns true if
     * it does, and throws an unchecked exception if it does not.
     */
    boolean check(boolean nested, StringBuffer object, StringBuffer properties);
}
