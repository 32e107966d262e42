/*
 * Holds the domain and user that a connection's caller gave, and whether that caller was
 * authenticated, and hands them out through the CallerCredentials getters. All three fields are
 * final, so an instance never changes.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The caller of a connection as its NTLM AUTHENTICATE message names it.
 */
final class CallerCredentialsImpl implements CallerCredentials {
    private final String domain;
    private final String user;
    private final boolean authenticated;

    CallerCredentialsImpl(String domain, String user, boolean authenticated) {
        this.domain = domain;
        this.user = user;
        this.authenticated = authenticated;
    }

    public String getCallerDomain() {
        return domain;
    }

    public String getCallerUser() {
        return user;
    }

    public boolean isCallerAuthenticated() {
        return authenticated;
    }
}
