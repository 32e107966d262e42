/*
 * Builds an OXID resolve call and reads back the bindings and IPID it returns. writeBody sends the
 * oxid followed by fixed values, and readBody fills bindings and ipid. Both getters return null
 * until a reply has been parsed.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxidRequest extends Rpc {

    long oxid;

    private Uuid ipid;
    private InstanceInfo bindings;

    String getMethodName() {

        return decrypt("");
    }

    Uuid getIpid() {

        return ipid;
    }

    InstanceInfo getBindings() {

        return bindings;
    }

    ResolveOxidRequest(long oxid) {

        this.oxid = oxid;
    }

    int getOpnum() {

        return 4;
    }

    void writeBody(PacketWriter p) throws IOException {

        p.begin(decrypt(""));

        // The oxid is sent as a 64-bit hyper, followed by the constants 1, 1 and 7 as a short, an
        // unsigned int and a short.
        p.writeHyper(oxid, decrypt(""), decrypt(""));         //  OXID

        p.writeShort(1, decrypt(""), decrypt(""));

        p.writeUnsignedInt(1, decrypt(""), decrypt(""));
        p.writeShort(7, decrypt(""), decrypt(""));

        p.end();
    }

    void readBody(PacketReader p) throws IOException {

        p.begin(decrypt(""));

        // A zero first value means no binding array came back, and RuntimeException is thrown
        // before any field is set.
        if (p.readUnsignedInt(decrypt(""),
                decrypt("")) == 0) {

            throw new RuntimeException(Messages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
        }

        p.readUnsignedInt(decrypt(""), decrypt(""));

        // InstanceInfo reads its own structure from the reader, so the reader must sit just past
        // the skipped unsigned int.
        bindings = new InstanceInfo(p);

        ipid = p.readUuid(decrypt(""), decrypt(""));

        p.readUnsignedInt(decrypt(""), decrypt(""));

        // The nested section holds two unsigned shorts that are read and dropped, as is the final
        // unsigned int after it.
        p.begin(decrypt(""));

        p.readUnsignedShort(decrypt(""),
                decrypt(""));

        p.readUnsignedShort(decrypt(""),
                decrypt(""));

        p.end();
        p.readUnsignedInt(decrypt(""),
                decrypt(""));

        p.end();
    }

    private static String decrypt(String string) {
        char[] s2 = string.toCharArray();
        for (int i = 0; i < s2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 91;
                    break;
            }
            s2[i] = (char) (s2[i] ^ key);
        }
        return new String(s2);
    }
}
