/*
 * Builds a release call that hands back reference counts for one or more interface ids. Either
 * constructor fills a Hashtable of Uuid to RefCount. writeBody sends the table's size, then one
 * entry per key. readBody reads only the response header.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class RemReleaseRequest extends Rpc {

    //  map with entries Uuid (ifc id) -> RefCount
    Hashtable refCounts;

    RemReleaseRequest(Hashtable refCounts) {

        this.refCounts = refCounts;
    }

    RemReleaseRequest(Uuid id, int refCount) {

        refCounts = new Hashtable();
        refCounts.put(id, new RefCount(refCount));
    }

    String getMethodName() {

        return decrypt("");
    }

    int getOpnum() {

        return 5;
    }

    void writeBody(PacketWriter p) throws IOException {

        p.begin(decrypt(""));

        writeHeader(p);

        // The entry count is written twice, as a short and as an unsigned int. An empty map gives
        // a count of 0 and no entries.
        int len = refCounts.size();

        p.writeShort(len, decrypt(""), decrypt(""));

        p.writeUnsignedInt(len, decrypt(""), decrypt(""));

        p.begin(decrypt(""));

        Log.log(3, decrypt("") + len +
                decrypt(""));

        // Entries follow the Hashtable's key enumeration order, not the order of insertion. Each
        // entry is the id, its count and a trailing 0.
        for (Enumeration e = refCounts.keys(); e.hasMoreElements();) {
            Uuid id = (Uuid) e.nextElement();
            int refs = ((RefCount)refCounts.get(id)).count;

            Log.log(3, decrypt("") + refs + decrypt("") + id);

            p.writeUuid(id, decrypt(""));
            p.writeUnsignedInt(refs, decrypt(""), decrypt(""));
            p.writeUnsignedInt(0, decrypt(""),  decrypt(""));
        }

        p.end();
        p.end();
    }

    void readBody(PacketReader p) throws IOException {

        p.begin(decrypt(""));

        readResponseHeader(p);

        p.end();
    }

    /**
     * XORs each character with one of five fixed keys picked by its index modulo 5, so applying it
     * twice restores the input.
     */
    private static String decrypt(String string) {
        char[] s2 = string.toCharArray();
        for (int i = 0; i < s2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 75;
                    break;
            }
            s2[i] = (char) (s2[i] ^ key);
        }
        return new String(s2);
    }
}
