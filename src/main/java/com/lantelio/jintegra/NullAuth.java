package com.lantelio.jintegra;

/**
 * No authentication: binds and requests carry no auth trailer (RequestHeader
 * and Rpc test for this class), so there is no token to give or read.
 */
final class NullAuth extends AuthBase {
    /**
     * Writes nothing, since this class carries no token.
     */
    void write(PacketWriter out) {
    }

    void read(PacketReader in) {
    }

    void writeBody(PacketWriter out) {
    }
}
