package com.lantelio.spi;

/**
 * Who made the call that a thread is serving.
 */
public interface CallerCredentials
{
    /** Returns the caller's domain, or null. */
    String getCallerDomain();

    /** Returns the caller's user name, or null. */
    String getCallerUser();

    /** Returns true where the caller's credentials were checked. */
    boolean isCallerAuthenticated();
}
