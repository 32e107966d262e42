package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told of the connections that the server side takes (ConnectionHandler2).
 */
interface ConnectionListener {
    /** Returns false to refuse the connection. */
    boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

    /**
     * Takes only the address; domain and user are not given again here.
     */
    void connectionClosed(InetAddress address);
}
