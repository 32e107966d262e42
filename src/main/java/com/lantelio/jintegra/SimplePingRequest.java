/*
 * Builds a ping call that carries a single 64-bit set id, sent as a hyper inside one labelled
 * section. The reply has no body to parse, so readBody reads nothing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class SimplePingRequest extends Rpc {

    long setId;

    SimplePingRequest(long setId) {

        this.setId = setId;
    }

    String getMethodName() {

        return decrypt("");
    }

    int getOpnum() {

        return 1;
    }

    void writeBody(PacketWriter p) throws IOException {

        p.begin(decrypt(""));

        p.writeHyper(setId, decrypt(""), decrypt(""));

        p.end();
    }

    /**
     * Left empty, so the response body is not read.
     */
    void readBody(PacketReader p) throws IOException {
    }

    /**
     * XORs each character with one of five fixed keys picked by its index modulo 5, so running it
     * twice restores the input.
     */
    private static String decrypt(String string) {
        char[] s2 = string.toCharArray();
        for (int i = 0; i < s2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 5;
                    break;
            }
            s2[i] = (char) (s2[i] ^ key);
        }
        return new String(s2);
    }
}
