package com.lantelio.spi;

/**
 * Listens for the connections of the runtime's server side.
 */
public interface PDUManager
{
    /** Starts listening; timeout as handed on by the runtime. */
    void init(int timeout);

    /** Returns the names of the local host. */
    String[] getLocalHostNames();

    /** Returns the port listened on. */
    int getLocalPort();

    /** Hands each new connection to handler. */
    void registerConnectionHandler(ConnectionHandler handler);
}
