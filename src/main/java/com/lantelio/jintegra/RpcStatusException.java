/*
 * Carries an RPC status code as an IOException, so it can travel up I/O paths and later be written
 * into a reply. writeTo emits a fixed layout: a 32-bit value, a 16-bit word, two octets, the
 * status, then another 32-bit value. The PacketReader constructor reads the same leading fields in
 * the same order and keeps only the status.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IOException carrying an RPC status code, which can be read from and written
 * to a packet.
 */
@SuppressWarnings("serial")
final class RpcStatusException extends IOException implements Writable {
    private long status;

    long getStatus() {
        return status;
    }

    RpcStatusException(long status) {
        this.status = status;
    }

    void writeTo(PacketWriter out)
            throws IOException {
        out.begin(decode(""));
        // Every field except status is written as zero.
        out.writeLongAsInt(0L, decode(""), decode(""));
        out.writeWord(0, decode(""), decode(""));
        out.writeOctet(0, decode(""), decode(""));
        out.writeOctet(0, decode(""), decode(""));
        out.writeLongAsInt(status, decode(""), decode(""));
        out.writeLongAsInt(0L, decode(""), decode(""));
        out.end();
    }

    /**
     * Writable's write delegates to writeTo, so both produce identical output.
     */
    public void write(PacketWriter out) throws IOException {
        writeTo(out);
    }

    RpcStatusException(PacketReader in) throws IOException {
        in.begin(decode(""));
        // These reads only advance the reader past the leading fields so that the next read lands
        // on the status.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedByte(decode(""), decode(""));
        in.readUnsignedByte(decode(""), decode(""));
        status = in.readUnsignedInt(decode(""), decode(""));
        in.end();
    }

    /**
     * Same positional XOR scheme as the other classes but with its own key table, so strings are
     * not shared between classes.
     */
    private static java.lang.String decode(java.lang.String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for (int j = 0; j < i; j++) {
            int k;
            switch (j % 5) {
                case 0: // '\0'
                    k = 117;
                    break;

                case 1: // '\001'
                    k = 77;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 28;
                    break;

                default:
                    k = 12;
                    break;
            }
            int i1 = j;
            ac[i1] = (char) (ac[i1] ^ k);
        }
        return new java.lang.String(ac);
    }
}
