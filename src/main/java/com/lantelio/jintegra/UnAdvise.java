/*
 * Sends request opnum 6 carrying a single cookie value. writeBody writes the common header through
 * writeHeader and then the cookie as an unsigned int. readBody reads the response header and then
 * one trailing unsigned int, which it discards.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class UnAdvise extends Rpc {
    /**
     * Set by the constructor; it is the only argument marshalled after the header.
     */
    long cookie;

    UnAdvise(long cookie) {
        this.cookie = cookie;
    }
    public long getCookie(){
        return this.cookie;
    }
    String getMethodName() {return decode3("");}
    void writeBody(PacketWriter packet) throws IOException {
        packet.beginStruct(decode3(""));
        this.writeHeader(packet);
        packet.writeUnsignedInt(this.cookie, decode3(""), decode3(""));
        packet.endStruct();

    }

    void readBody(PacketReader packet) throws IOException {
        packet.beginStruct(decode3(""));
        this.readResponseHeader(packet);
        packet.readUnsignedInt(decode3(""), decode3(""));
        packet.endStruct();

    }

    int getOpnum() {
        return 6;
    }

    /**
     * Same five-key XOR cycle as Rpc.decode but with different key characters, so applying it
     * twice returns the input.
     */
    private static String decode3(String s) {
        char[] chars = s.toCharArray();
        char[] c = chars;
        for (int i = 0, len = c.length; i < len; i++) {
            char myChar = c[i];

            char keyChar;
            switch (i % 5) {
            case 0:
                keyChar = 105;
                break;
            case 1:
                keyChar = 90;
                break;
            case 2:
                keyChar = 110;
                break;
            case 3:
                keyChar = 64;
                break;
            default:
                keyChar = 95;
            }

            myChar = (char) (myChar ^ keyChar);

            chars[i] = myChar;
        }
        return new String(chars);

    }
}
