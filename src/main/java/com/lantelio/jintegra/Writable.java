package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A reply body that ConnectionHandler2.sendReply writes into a PDU.
 */
interface Writable {
    /**
     * Writes the reply body into out; an IOException goes up to the caller.
     */
    void write(PacketWriter out) throws IOException;
}
