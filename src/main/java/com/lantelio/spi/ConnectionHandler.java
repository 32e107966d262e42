package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Takes the connections that a PDUManager accepts.
 */
public interface ConnectionHandler
{
    /** Returns what takes the PDUs of a new connection; replies go to out. */
    PDUFeedable newConnection(OutputStream out, InetAddress remoteAddress, int remotePort);
}
