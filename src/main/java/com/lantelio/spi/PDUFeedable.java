package com.lantelio.spi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the PDUs that arrive on one connection.
 */
public interface PDUFeedable
{
    /** Reads one PDU from in. */
    void newPDU(InputStream in) throws IOException;

    /** Tells that the connection is closed. */
    void connectionClosed();
}
