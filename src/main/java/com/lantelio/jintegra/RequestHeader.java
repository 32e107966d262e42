/*
 * Writes and parses the bind-style header that opens an RPC association. On the writing path, the
 * constructor takes the call id, auth context id, context index and association group from an
 * RpcConnection. write then emits the common header, the fragment sizes and one context element,
 * followed by an auth trailer when a real authenticator is set. On the parsing path, the
 * PacketReader constructor checks the packet type against the same constant used for writing and
 * fills the same fields from the wire, including negotiate flags taken from the auth payload. The
 * getters expose whatever the path that ran produced.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RequestHeader implements RpcConstantsRequester {

    private int syntaxVersion;
    private long assocGroupId;
    private long callId;
    /**
     * Holds the byte size of the auth verifier. writeAuthVerifier sets it while writing, and
     * readBody copies it from the common header while reading.
     */
    int authLength;
    private long authCtxId;
    private int contextIndex;
    private AuthBase authenticator;
    /**
     * Both fragment fields are filled only when parsing; the writing path always sends 5840 for
     * each.
     */
    int maxXmitFrag;
    int maxRecvFrag;

    static final int RPC_VERSION = 10;

    private static final int MAX_XMIT_FRAG = 5840;
    private static final int MAX_RECV_FRAG = 5840;

    Uuid getInterfaceId() {
        return interfaceId;
    }

    long getNegotiateFlags() {
        return negotiateFlags;
    }

    Uuid getSyntaxId() {
        return syntaxId;
    }

    int getSyntaxVersion() {
        return syntaxVersion;
    }

    long getAuthCtxId() {
        return authCtxId;
    }

    long getCallId() {
        return callId;
    }

    long getAssocGroupId() {
        return assocGroupId;
    }

    int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    int getMaxRecvFrag() {
        return maxRecvFrag;
    }

    /**
     * Leaves every field at its default, and takes no call id or context from a connection.
     */
    RequestHeader() {
    }

    RequestHeader(Uuid syntaxId, int syntaxVersion, RpcConnection conn, AuthBase authenticator) {

        this.syntaxId = syntaxId;
        this.syntaxVersion = syntaxVersion;

        // These connection lookups run once, at construction, so a later write sends the values
        // the connection gave at that moment.
        callId = conn.nextCallId();
        authCtxId = conn.getAuthContextId();
        contextIndex = conn.getContextId(syntaxId);
        assocGroupId = conn.getAssocGroupId();
        this.authenticator = authenticator;
    }

    final int getAuthLengthValue() {
        return authLength;
    }

    void writeHeader(PacketWriter p, long callId) throws IOException {
        // The packet type is the value at index 3 of the constants object. Both parsing checks use
        // the same lookup, so a header written here passes them.
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        RpcHeader t = new RpcHeader(constants.getValue(3), 0, callId);
        t.writeTo(p);
    }

    /**
     * Gets the rpc Method name.
     *
     * @return rpc method name
     */
    String getMethodName() {

        return decrypt("");
    }

    final void write(PacketWriter p) throws IOException {

        p.begin(getMethodName());

        writeHeader(p, callId);

        // The transmit and receive fragment sizes, both fixed at 5840 bytes.
        p.writeShort(5840, decrypt(""),
                decrypt(""));

        p.writeShort(5840, decrypt(""),
                decrypt(""));

        p.writeUnsignedInt(assocGroupId, decrypt(""), decrypt(""));

        p.begin(decrypt(""));

        //  context element count, reserved
        p.writeByte(1, decrypt(""), decrypt(""));
        p.writeByte(0, decrypt(""), decrypt(""));

        //  reserved
        p.writeShort(0, decrypt(""), decrypt(""));

        // Exactly one context element is written, and the byte 1 after its context index is the
        // value readBody requires in that slot.
        p.begin(decrypt(""));

        //  context & syntax
        p.writeShort(contextIndex, decrypt(""), decrypt(""));
        p.writeByte(1, decrypt(""), decrypt(""));

        p.writeByte(0, decrypt(""), decrypt(""));

        p.begin(decrypt(""));

        //  interface GUID
        p.writeUuid(syntaxId, decrypt(""));
        p.writeUnsignedInt(syntaxVersion, decrypt(""), decrypt(""));

        //  NDR
        p.begin(decrypt(""));
        // The offered transfer syntax is NDR_SYNTAX with minor version 2.
        p.writeUuid(NDR_SYNTAX, decrypt(""));
        p.writeUnsignedInt(RPC_VERSION_MINOR, decrypt(""), decrypt(""));

        p.end();
        p.end();
        p.end();
        p.end();

        // With no authenticator, or a NullAuth, no trailer is written and authLength keeps its
        // current value, which is 0 on a fresh header.
        if (authenticator == null || authenticator instanceof NullAuth)
            return;

        // The trailer opens with RPC_VERSION (10) and RPC_VERSION_MINOR (2), then the zero pad and
        // reserved bytes, then the auth context id.
        p.begin(decrypt(""));
        p.writeByte(RPC_VERSION, decrypt(""), decrypt(""));
        p.writeByte(RPC_VERSION_MINOR, decrypt(""), decrypt(""));

        p.writeByte(0, decrypt(""), decrypt(""));           //  pad length is always 0

        p.writeByte(0, decrypt(""), decrypt(""));           //  reserved; ignored

        //  auth ctxIndex
        p.writeUnsignedInt(authCtxId, decrypt(""), decrypt(""));

        writeAuthVerifier(p);

        p.end();
    }

    void writeAuthVerifier(PacketWriter p) throws IOException {

        //  write auth verifier and record the number of bytes written
        //  in authLength.
        int size = p.getPosition();
        // authLength is the difference between the writer positions before and after
        // authenticator.write, so a verifier that writes 40 bytes sets it to 40. It means nothing
        // until write has run.
        authenticator.write(p);

        size = p.getPosition() - size;

        authLength = size;
    }

    RequestHeader(PacketReader p) throws IOException {

        // The packet type is checked inside readHeader and again here. A mismatch logs and throws
        // RuntimeException before any body is read.
        p.begin(getMethodName());

        RpcHeader t = readHeader(p);

        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        if (t.getPacketType() != constants.getValue(3)) {

            Log.error(Messages.translate(Messages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(t.getPacketType())));
            throw new RuntimeException(Messages.translate(Messages.EXPECTED_BIND_BUT_GOT, Integer.toString(t.getPacketType())));
        }

        readBody(p, t);

        p.end();
    }

    RpcHeader readHeader(PacketReader p) throws IOException {

        RpcHeader t = new RpcHeader(p);

        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        if (t.getPacketType() != constants.getValue(3)) {

            Log.error(Messages.translate(Messages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(t.getPacketType())));
            throw new RuntimeException(Messages.translate(Messages.EXPECTED_BIND_BUT_GOT, Integer.toString(t.getPacketType())));
        }

        return t;
    }

    /**
     * Fills callId and authLength from the common header, then reads the body in the order write
     * emits it. Only the first context element is kept; later elements are read and discarded.
     */
    void readBody(PacketReader p, RpcHeader t) throws IOException {

        callId = t.getCallId();
        authLength = t.getAuthLength();

        //  negotiated transmit/receive sizes
        maxXmitFrag = p.readUnsignedShort(decrypt(""), decrypt(""));
        maxRecvFrag = p.readUnsignedShort(decrypt(""),
                decrypt(""));

        assocGroupId = p.readUnsignedInt(decrypt(""),
                decrypt(""));

        p.begin(decrypt(""));

        // The loop further down skips elements 2 to n, so a count of 0 or 1 reads only the first
        // element.
        int numContextElements = p.readByte(decrypt(""),
                decrypt(""));

        //  skip reserved fields
        p.readByte(decrypt(""),
                decrypt(""));
        p.readUnsignedShort(decrypt(""),
                decrypt(""));

        p.begin(decrypt(""));
        contextIndex = p.readUnsignedShort(decrypt(""),
                decrypt(""));

        //  context
        if (p.readByte(decrypt(""),
                decrypt("")) != 1) {

            // The byte after the context index must be 1, the value write puts there; any other
            // value logs and throws RuntimeException.
            Log.error(Messages.RPC_BIND_PROTOCOL_ERROR);
            throw new RuntimeException(Messages.RPC_BIND_ERROR);
        }
        p.readByte(decrypt(""),
                decrypt(""));
        p.begin(decrypt(""));
        // The first UUID of the element, which write fills from syntaxId, lands in interfaceId
        // here. The transfer syntax read next lands in syntaxId.
        interfaceId = p.readUuid(decrypt(""),
                decrypt(""));

        p.readUnsignedInt(decrypt(""), decrypt(""));

        // trans syntax
        p.begin(decrypt(""));
        syntaxId = p.readUuid(decrypt(""),
                decrypt(""));
        syntaxVersion = (int) p.readUnsignedInt(decrypt(""),
                decrypt(""));

        p.end();
        p.end();
        p.end();
        p.end();
        // Further context elements have the same layout and the same check on their second byte,
        // but nothing from them is stored.
        for (int i = 1; i < numContextElements; i++) {

            //  skip contextId
            p.begin(decrypt(""));
            p.readUnsignedShort(decrypt(""), decrypt(""));

            if (p.readByte(decrypt(""),
                    decrypt("")) != 1) {

                Log.error(Messages.RPC_BIND_PROTOCOL_ERROR);
                throw new RuntimeException(Messages.RPC_BIND_ERROR);
            }
            p.readByte(decrypt(""), decrypt(""));
            p.begin(decrypt(""));
            p.readUuid(decrypt(""),
                    decrypt(""));
            p.readUnsignedInt(decrypt(""), decrypt(""));
            p.begin(decrypt(""));
            p.readUuid(decrypt(""),
                    decrypt(""));
            p.readUnsignedInt(decrypt(""), decrypt(""));
            p.end();
            p.end();
            p.end();
            p.end();
        }

        // A zero auth length in the common header means no trailer follows, so authCtxId and
        // negotiateFlags stay 0.
        if (authLength == 0)
            return;

        //
        // Read auth trailer
        //
        p.begin(decrypt(""));

        // type
        p.readByte(decrypt(""),
                decrypt(""));
        //  level
        p.readByte(decrypt(""), decrypt(""));
        //  pad length
        p.readByte(decrypt(""), decrypt(""));
        // reserved
        p.readByte(decrypt(""),
                decrypt(""));
        // After four single-byte fields, the auth context id is kept. The 7 bytes, the 4-byte
        // alignment and the unsigned int that follow are skipped.
        authCtxId = p.readUnsignedInt(decrypt(""),
                decrypt(""));

        p.readBytes(7, decrypt(""));
        p.alignTo(4);

        p.readUnsignedInt(decrypt(""), decrypt(""));
        // This flags word decides which optional fields follow. For example, flags 0x02003000
        // clears bit 0x2000000 and sets hasVersion, leaving negotiateFlags at 0x3000, so both
        // length blocks below are read and 8 more bytes are skipped.
        long flags = p.readUnsignedInt(decrypt(""),
                decrypt(""));
        boolean hasVersion = false;
        if ((flags & 0x2000000L)  != 0) {

            flags &= ~0x2000000L;
            hasVersion = true;
        }
        negotiateFlags = flags;

        int domainNameLength = 0;

        //  negotiate flags
        if ((negotiateFlags & 0x1000L) != 0) {

            // When bit 0x1000 is set, a block of two unsigned shorts and an unsigned int follows.
            // Only the first short, a byte length, is kept.
            domainNameLength = p.readUnsignedShort(decrypt(""), decrypt(""));
            p.readUnsignedShort(decrypt(""),
                    decrypt(""));
            p.readUnsignedInt(decrypt(""), decrypt(""));
        }

        int workstationLength = 0;

        // Bit 0x2000 brings a block of the same shape, holding the workstation length.
        if ((negotiateFlags & 0x2000L) != 0) {

            workstationLength = p.readUnsignedShort(decrypt(""), decrypt(""));
            p.readUnsignedShort(decrypt(""),
                    decrypt(""));
            p.readUnsignedInt(decrypt(""), decrypt(""));
        }

        // The 8-byte version block is present only when its flag bit was seen above. The
        // workstation and domain payloads are then skipped by length alone, workstation first, and
        // a length of 0 skips nothing.
        if (hasVersion) {

            p.readBytes(8, decrypt(""));
        }

        //  not interested in auth values. Skip.
        p.readBytes(workstationLength, decrypt(""));
        p.readBytes(domainNameLength, decrypt(""));
        p.end();
    }

    /**
     * XORs each character with one of five fixed keys chosen by its index modulo 5, so applying it
     * twice gives back the input.
     */
    private static String decrypt(String string) {
        char[] s2 = string.toCharArray();
        for (int i = 0; i < s2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 125;
                    break;
            }
            s2[i] = (char) (s2[i] ^ key);
        }
        return new String(s2);
    }

    private Uuid syntaxId;
    /**
     * Set only by readBody, so it stays null on a header built for writing.
     */
    Uuid interfaceId;

    private final static int RPC_VERSION_MINOR = 2;
    /**
     * Built once when the class loads, and sent as the transfer syntax of every written context
     * element.
     */
    private final static Uuid NDR_SYNTAX = new Uuid(decrypt(""));
    /**
     * Holds the flags read from the auth payload, with bit 0x2000000 already cleared. It stays 0
     * when no trailer was read.
     */
    long negotiateFlags;
}
