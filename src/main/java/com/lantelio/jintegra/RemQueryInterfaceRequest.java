/*
 * Builds a remote interface query call and parses the reply into a StdObjRef. writeBody writes the
 * object's IPID and the requested interface id after the shared request header, and readBody walks
 * the matching response. getObjRef returns null until a reply with a zero status code has been
 * read. Each begin on the writer or reader is paired with an end, which nests the labelled
 * sections.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterfaceRequest extends Rpc {

    Uuid objectIpid, interfaceId;
    StdObjRef objRef;

    StdObjRef getObjRef() {
        return objRef;
    }

    RemQueryInterfaceRequest(Uuid ipid, Uuid interfaceId) {

        this.objectIpid = ipid;
        this.interfaceId = interfaceId;
    }

    String getMethodName() {

        return decrypt("");
    }

    void writeBody(PacketWriter p) throws IOException {

        p.begin(decrypt(""));

        writeHeader(p);

        p.writeUuid(objectIpid, decrypt(""));

        p.writeUnsignedInt(30, decrypt(""),
                decrypt(""));
        p.writeShort(1, decrypt(""),
                decrypt(""));
        // The nested section holds a single unsigned int 1 followed by interfaceId, so this
        // request carries just the one interface id.
        p.begin(decrypt(""));

        p.writeUnsignedInt(1, decrypt(""),
                decrypt(""));
        p.writeUuid(interfaceId, decrypt(""));

        p.end();
        p.end();
    }

    int getOpnum() {

        return 3;
    }

    void readBody(PacketReader p) throws IOException {

        p.begin(decrypt(""));

        readResponseHeader(p);

        p.begin(decrypt(""));

        //  null results pointer: collect the returned codes and fail
        if (p.readUnsignedInt(decrypt(""),
                decrypt("")) == 0) {

            StringBuffer buf = new StringBuffer();
            // On failure the reply carries a counted list of int codes. Each code is logged in hex
            // with a trailing space, so codes 5 and -1 give "5 ffffffff " before the exception is
            // thrown.
            int len = p.readCount();

            for (int i = 0; i < len; i++) {

                int hr = p.readInt(null, null);
                buf.append(Integer.toHexString(hr) + " ");
            }

            Log.error(Messages.translate(Messages.NO_QI_RESULT, buf));
            throw new RuntimeException(Messages.NO_QI_RESULTS_IN_RESPONSE);
        }
        else if (p.readUnsignedInt(decrypt(""),
                decrypt("")) == 1) {

            // Reached when the first unsigned int is nonzero and a second unsigned int, read in
            // the else-if test, equals 1. Otherwise the section is closed without building objRef.
            long hr = p.readUnsignedInt(decrypt(""),
                    decrypt(""));

            // A nonzero code is logged and the method returns at once, so objRef stays null and
            // the open sections are not ended.
            if (hr != 0) {
                Log.error(decrypt("") + hr);
                return;
            }

            // The object reference is read from an 8-byte-aligned position.
            p.alignTo(8);
            objRef = new StdObjRef(p);
            Log.log(3, decrypt("") + objRef);
        }

        p.end();
        p.readUnsignedInt(decrypt(""), decrypt(""));
        p.end();
    }

    /**
     * Each character is XORed with one of five fixed keys chosen by its index modulo 5, so running
     * the method twice on a string returns the input.
     */
    private static String decrypt(String string) {
        char[] s2 = string.toCharArray();
        for (int i = 0; i < s2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 13;
                    break;
            }
            s2[i] = (char) (s2[i] ^ key);
        }
        return new String(s2);
    }
}
