package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.net.InetAddress;

/**
 * The credentials that a client connection authenticates with.
 */
final class AuthInfo {
    /**
     * Per thread, so calls served on different threads each keep their own caller.
     */
    private static final ThreadLocal currentCredentials = new ThreadLocal();

    final String domain;
    final String user;
    final String password;

    AuthInfo(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    // the caller whose call the current thread serves, or null
    static void setCurrentCredentials(CallerCredentials credentials) {
        currentCredentials.set(credentials);
    }

    // the local machine's name: the host name up to its first dot, in capitals
    static String getLocalName() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            // UnknownHostException is an IOException, so a host that cannot be resolved falls back
            // to the loopback name.
            name = InetAddress.getLoopbackAddress().getHostName();
        }
        int dot = name.indexOf('.');
        // dot > 0 keeps a name that starts with a dot whole; e.g. "host1.lan" gives "HOST1".
        return (dot > 0 ? name.substring(0, dot) : name).toUpperCase();
    }
}
