package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The idle client connections (RpcConnection), by the address they go to,
 * for the next call there to take again.
 */
final class ConnectionPool {
    private static Hashtable idle;

    private ConnectionPool() {}

    static synchronized void initialize() {
        // Made lazily. Every caller is synchronized on the class, so only one table is ever made.
        if (idle == null)
            idle = new Hashtable();
    }

    // an idle open connection to key with the same credentials, or null
    static synchronized RpcConnection take(String key, AuthInfo authInfo) {
        initialize();
        Vector connections = (Vector) idle.get(key);
        for (int i = 0; connections != null && i < connections.size(); i++) {
            RpcConnection connection = (RpcConnection) connections.elementAt(i);
            // Compared by identity: only the same AuthInfo instance reuses a connection, so equal
            // credentials held in two objects open two connections.
            if (connection.authInfo == authInfo) {
                // Taken out of the pool while in use, so no two callers get the same connection.
                connections.removeElementAt(i);
                return connection;
            }
        }
        return null;
    }

    static synchronized void put(String key, RpcConnection connection) {
        initialize();
        Vector connections = (Vector) idle.get(key);
        if (connections == null)
            idle.put(key, connections = new Vector());
        // A second put of the same connection does not pool it twice.
        if (!connections.contains(connection))
            connections.addElement(connection);
    }

    static synchronized void remove(String key, RpcConnection connection) {
        // There is no initialize here, so a remove before any pool exists does nothing.
        Vector connections = idle == null ? null : (Vector) idle.get(key);
        if (connections != null)
            connections.removeElement(connection);
    }
}
