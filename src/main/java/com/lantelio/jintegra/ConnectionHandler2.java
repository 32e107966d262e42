/*
 * Serves one RPC connection. Its caller hands it each incoming PDU through newPDU, which reads the
 * fixed-size header to learn the fragment length, reads the rest of the PDU, and dispatches on
 * packet type. Bind, alter-context and authentication packets are answered or recorded directly.
 * Request fragments are gathered per call id and then parsed in handleRequest, which routes each
 * call either to the OXID registry or to ReplyDispatcher.instance. Replies go back as one PDU
 * through sendReply, or through sendFragmented, which splits them at the fragment size agreed at
 * bind time. The bind ack, caller credentials, fragment size and partial-request buffers are
 * per-connection state, while the listener list is static and shared by every handler.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The two reply methods are synchronized, so replies written from other threads never interleave
 * on the shared output stream.
 */
class ConnectionHandler2 implements PDUFeedable, ConnectionHandler {
    public void connectionClosed() {
    }

    /**
     * The packet-type checks run in a fixed order: bind, alter, authenticate, then request. A
     * request is either handled at once or buffered until its last fragment arrives.
     */
    public void newPDU(InputStream inputstream) throws IOException {
        IRpcCommonHeader common = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        pduCount++;
        PacketReader inputbuffer = new PacketReader(true, inputstream, debugStream);
        // The header size comes from the shared constant table, so header parsing and
        // fragment-length reading agree on one value.
        byte header[] = new byte[common.getValue(21)];
        inputbuffer.readBytes(header, 0, header.length, null);
        int fragLength = RpcHeader.readFragLength(header, true);
        byte pdu[] = new byte[fragLength];
        // A fragment length smaller than the header cannot hold the header, so the PDU is logged
        // and dropped and nothing past the header is read from the stream.
        if (fragLength < header.length) {
            Object args[] = {
                logPrefix, Integer.toString(pduCount), Integer.toString(header.length), Integer.toString(fragLength)
            };
            Log.warning(Messages.translate(Messages.PDU_HEADER_LARGER_THAN_BODY, args));
            inputbuffer.dump(header);
            return;
        }
        // The header bytes are copied to the front of the buffer so the whole PDU is contiguous
        // before the remaining bytes are read after it.
        System.arraycopy(header, 0, pdu, 0, header.length);
        inputbuffer.readBytes(pdu, header.length, fragLength - header.length, null);
        byte packetType = RpcHeader.readPacketType(pdu);
        if (packetType == common.getValue(3)) {
            inputbuffer.dump(pdu);
            handleBind(new PacketReader(true, new ByteArrayInputStream(pdu), debugStream));
            return;
        }
        if (packetType == common.getValue(6)) {
            handleAlter(new PacketReader(true, new ByteArrayInputStream(pdu), debugStream));
            return;
        }
        if (packetType == common.getValue(8)) {
            handleAuthenticate(new PacketReader(true, new ByteArrayInputStream(pdu), debugStream));
            return;
        }
        // Any type other than the four handled ones is logged and then aborts processing with a
        // RuntimeException that reaches the caller.
        if (packetType != common.getValue(0)) {
            inputbuffer.dump(pdu);
            Object args[] = {
                logPrefix, Integer.toString(pduCount), Integer.toString(packetType)
            };
            Log.warning(Messages.translate(Messages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, args));
            throw new RuntimeException(Messages.translate(Messages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(packetType)));
        }
        // Once the first request arrives, the NTLM state created at bind is closed and dropped, so
        // a later authenticate packet takes the unauthenticated branch.
        if (bindAck.ntlmAuth != null) {
            bindAck.ntlmAuth.close();
            bindAck.ntlmAuth = null;
        }
        Long callId = new Long(RpcHeader.readCallId(pdu, true));
        ByteArrayOutputStream fragments = (ByteArrayOutputStream) fragmentBuffers.get(callId);
        boolean firstFragment = false;
        // With no buffer for this call id, a PDU that is also the last fragment is a complete
        // request and skips reassembly; otherwise it starts a new buffer.
        if (fragments == null) {
            if (!RpcHeader.isLastFragment(pdu)) {
                firstFragment = true;
            } else {
                Log.log(3, logPrefix + pduCount + decrypt("") + callId);
                inputbuffer.dump(pdu);
                requestLength = pdu.length;
                handleRequest(new PacketReader(true, new ByteArrayInputStream(pdu), debugStream));
                return;
            }
        }
        inputbuffer = inputbuffer.wrap(pdu);
        RpcHeader rpcheader = new RpcHeader(inputbuffer);
        // A non-zero auth length is widened by the 8 bytes that precede the verifier, for example
        // 16 becomes 24 bytes to cut from the fragment end.
        int trailerLength = rpcheader.getAuthLength();
        if (trailerLength != 0) {
            trailerLength += 8;
        }
        // Continuation fragments skip 24 header bytes, or 40 when an object UUID is present, so
        // only their body is appended.
        int bodyOffset = 24 + (rpcheader.hasObjectUuid() ? 16 : 0);
        // The first fragment keeps its header, so the reassembled buffer still starts with a
        // header that handleRequest can parse.
        if (firstFragment) {
            Log.log(3, logPrefix + pduCount + decrypt("") + callId);
            inputbuffer.readUInt32(decrypt(""), decrypt(""));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(pdu.length);
            fragmentBuffers.put(callId, buffer);
            buffer.write(pdu, 0, pdu.length - trailerLength);
        } else if (!RpcHeader.isLastFragment(pdu)) {
            Log.log(3, logPrefix + pduCount + decrypt("") + callId);
            fragments.write(pdu, bodyOffset, (pdu.length - trailerLength) - bodyOffset);
        } else {
            Log.log(3, logPrefix + pduCount + decrypt("") + callId);
            fragments.write(pdu, bodyOffset, pdu.length - bodyOffset);
            fragmentBuffers.remove(callId);
            byte request[] = fragments.toByteArray();
            inputbuffer.dump(request);
            // The total request length is kept as the upper bound for extension sizes in
            // readCausalityId.
            requestLength = request.length;
            handleRequest(new PacketReader(true, new ByteArrayInputStream(request), debugStream));
        }
    }

    /**
     * The client's max receive fragment becomes the limit that sendFragmented uses when splitting
     * replies.
     */
    private final void handleBind(PacketReader inputbuffer) throws IOException {
        RequestHeader requestheader = new RequestHeader(inputbuffer);
        fragmentSize = requestheader.getMaxRecvFrag();
        sendBindAck(requestheader);
        connectionUuid = requestheader.getInterfaceId();
    }

    /**
     * The assoc group id grows by one for each bind on this handler, starting at 1. The frag
     * length is patched in after serialization, because only then is the total size known.
     */
    private final BindAckPacket sendBindAck(RequestHeader requestheader) throws IOException {
        PacketWriter ndroutputstream = new PacketWriter(true, debugStream);
        bindAck = new BindAckPacket(requestheader, nextAssocGroupId++, port + "");
        bindAck.writeTo(ndroutputstream);
        byte pdu[] = ndroutputstream.toByteArray();
        RpcHeader.writeFragLength(pdu, pdu.length, bindAck.getAuthLength(), true);
        ndroutputstream.dump(pdu);
        output.write(pdu);
        return bindAck;
    }

    /**
     * Credentials are marked unauthenticated when there is no NTLM state or no NT response.
     * Otherwise checkResponse decides, and the result is later given to listeners and scheduled
     * calls.
     */
    private final void handleAuthenticate(PacketReader inputbuffer) throws IOException {
        RpcHeader rpcheader = new RpcHeader(inputbuffer);
        PduMessage pdumessage = new PduMessage(inputbuffer, rpcheader);
        if (bindAck.ntlmAuth == null || pdumessage.ntResponse == null) {
            Log.log(3, decrypt("") + pdumessage.domain + "" + pdumessage.userName + decrypt(""));
            callerCredentials = new CallerCredentialsImpl(pdumessage.domain, pdumessage.userName, false);
            return;
        } else {
            boolean authenticated = bindAck.ntlmAuth.checkResponse(pdumessage.domain, pdumessage.userName, pdumessage.ntResponse, pdumessage.lmResponse);
            Log.log(3, decrypt("") + pdumessage.domain + "" + pdumessage.userName + decrypt(""));
            callerCredentials = new CallerCredentialsImpl(pdumessage.domain, pdumessage.userName, authenticated);
            return;
        }
    }

    /**
     * An alter-context updates the interface id and sends an ack with zero auth length; it changes
     * neither fragmentSize nor the stored bind ack.
     */
    private final void handleAlter(PacketReader inputbuffer) throws IOException {
        RpcHeader rpcheader = new RpcHeader(inputbuffer);
        BindPacket bindpacket = new BindPacket(inputbuffer, rpcheader);
        connectionUuid = bindpacket.getInterfaceId();
        BindAckPacket bindackpacket = new AuthBindAckPacket(bindpacket, bindpacket.getSyntaxVersion(), port + "");
        PacketWriter ndroutputstream = new PacketWriter(true, debugStream);
        bindackpacket.writeTo(ndroutputstream);
        byte pdu[] = ndroutputstream.toByteArray();
        RpcHeader.writeFragLength(pdu, pdu.length, 0, true);
        ndroutputstream.dump(pdu);
        output.write(pdu);
    }

    static void printListenerCount(PrintStream printstream) {
        printstream.println(decrypt("") + connectionListeners.size());
    }

    static void addConnectionListener(ConnectionListener connectionlistener) {
        connectionListeners.addElement(connectionlistener);
    }

    static void removeConnectionListener(ConnectionListener connectionlistener) {
        connectionListeners.removeElement(connectionlistener);
    }

    /**
     * When opened is true, each listener gets the caller's domain, user and authenticated flag, or
     * null, null and false if no credentials were recorded. The first listener that refuses throws
     * an IOException, and later listeners are not called.
     */
    private final void notifyConnectionListeners(boolean opened) throws IOException {
        Enumeration enumeration = connectionListeners.elements();
        // with the flow flag set, the first hasMoreElements check is skipped
        boolean skipCheck = Dispatch.flowFlag;
        while (skipCheck || enumeration.hasMoreElements()) {
            skipCheck = false;
            ConnectionListener connectionlistener = (ConnectionListener) enumeration.nextElement();
            if (opened) {
                if (!connectionlistener.newConnection(address, callerCredentials == null ? null : callerCredentials.getCallerDomain(), callerCredentials == null ? null : callerCredentials.getCallerUser(), callerCredentials == null ? false : callerCredentials.isCallerAuthenticated())) {
                    throw new IOException(Messages.CONNECTION_LISTENER_REJECTED_CONNECTION);
                }
            } else {
                connectionlistener.connectionClosed(address);
            }
        }
    }

    /**
     * Reads the context id and opnum, plus the IPID and causality id when the object-UUID flag is
     * set. Calls carrying an IPID go to the OXID registry together with the caller's credentials,
     * and all others go to ReplyDispatcher.
     */
    private final void handleRequest(PacketReader inputbuffer) throws IOException {
        RpcHeader rpcheader = new RpcHeader(inputbuffer);
        Uuid activityId = null;
        Uuid ipid = null;
        inputbuffer.readUInt32(decrypt(""), decrypt(""));
        int contextId = inputbuffer.readUInt16(decrypt(""), decrypt(""));
        int opnum = inputbuffer.readUInt16(decrypt(""), decrypt(""));
        if (rpcheader.hasObjectUuid()) {
            ipid = inputbuffer.readUuid(decrypt(""), decrypt(""));
            inputbuffer.setPadded(true);
            activityId = readCausalityId(inputbuffer);
        }
        // Padding is switched on before the body so that later reads are aligned by the reader.
        inputbuffer.setPadded(true);
        if (ipid != null) {
            logPrefix = Messages.PRODUCT_NAME + decrypt("");
            ReplyDispatcher.oxidRegistry.scheduleCall(this, inputbuffer, opnum, rpcheader.getCallId(), contextId, ipid, activityId, rpcheader.getAuthLength(), callerCredentials, debugStream);
            if (!Dispatch.flowFlag) {
                return;
            }
        }
        // Listeners are notified only once per handler, on the first request that reaches this
        // point.
        if (pendingNotify) {
            logPrefix = Messages.PRODUCT_NAME + decrypt("");
            pendingNotify = false;
            notifyConnectionListeners(true);
        }
        ReplyDispatcher.instance.handleRequest(this, inputbuffer, opnum, rpcheader.getCallId(), contextId, ipid, activityId, rpcheader.getAuthLength(), debugStream);
    }

    /**
     * Walks the nested causality structures and returns the causality UUID. Extension entries are
     * read only when the extensions pointer is non-zero.
     */
    private final Uuid readCausalityId(PacketReader inputbuffer) throws IOException {
        inputbuffer.beginStruct(decrypt(""));
        inputbuffer.beginStruct(decrypt(""));
        inputbuffer.readUInt16(decrypt(""), decrypt(""));
        inputbuffer.readUInt16(decrypt(""), decrypt(""));
        inputbuffer.endStruct();
        inputbuffer.readUInt32(decrypt(""), decrypt(""));
        inputbuffer.readUInt32(decrypt(""), decrypt(""));
        Uuid causalityId = inputbuffer.readUuid(decrypt(""), decrypt(""));
        long extensions = inputbuffer.readUInt32(decrypt(""), decrypt(""));
        if (extensions != 0L) {
            inputbuffer.beginStruct(decrypt(""));
            long extensionCount = inputbuffer.readUInt32(decrypt(""), decrypt(""));
            inputbuffer.readUInt32(decrypt(""), decrypt(""));
            boolean skipCheck = Dispatch.flowFlag;
            for (int index = 0; skipCheck || index < extensionCount; index++) {
                skipCheck = false;
                inputbuffer.beginStruct(decrypt(""));
                inputbuffer.readUuid(decrypt(""), decrypt(""));
                long extensionSize = inputbuffer.readUInt32(decrypt(""), decrypt(""));
                inputbuffer.readUuid(decrypt(""), decrypt(""));
                inputbuffer.readUInt32(decrypt(""), decrypt(""));
                // Each extension size is checked against the whole request length before
                // allocation, so requestLength 200 with size 5000 throws instead of allocating
                // 5000 bytes.
                if (extensionSize < 0L || extensionSize > requestLength) {
                    throw new IOException("Invalid array length " + extensionSize);
                }
                byte extensionData[] = new byte[(int) extensionSize];
                inputbuffer.readArray(extensionData, decrypt(""));
            }
            inputbuffer.align(8);
            inputbuffer.endStruct();
        }
        inputbuffer.endStruct();
        return causalityId;
    }

    /**
     * The body is serialized first so the header can be written in front of it. The frag length is
     * then patched with auth length 0. An IOException during writing is swallowed, so the caller
     * never learns of a failed send.
     */
    final synchronized void sendReply(Writable writable, long callId, int contextId) {
        IRpcCommonHeader common = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        byte body[] = null;
        try {
            PacketWriter ndroutputstream = new PacketWriter(true, debugStream);
            writable.write(ndroutputstream);
            body = ndroutputstream.toByteArray();
            ndroutputstream = new PacketWriter(true, debugStream);
            RpcHeader rpcheader = new RpcHeader(common.getValue(2), common.getValue(26), callId);
            rpcheader.writeTo(ndroutputstream);
            ndroutputstream.writeBytes(body, 0, body.length, null);
            byte pdu[] = ndroutputstream.toByteArray();
            RpcHeader.writeFragLength(pdu, pdu.length, 0, true);
            ndroutputstream.dump(pdu);
            output.write(pdu);
            output.flush();
        } catch (IOException ioexception) {
        }
    }

    /**
     * A null exception writes a zero pointer and ends the struct. Otherwise a referent id and a
     * custom object reference carrying the exception are written.
     */
    static final void writeErrorResponse(PacketWriter ndroutputstream, AutomationException
            automationexception) throws IOException {
        ndroutputstream.beginStruct(decrypt(""));
        ndroutputstream.writeUInt32(0L, decrypt(""), decrypt(""));
        if (automationexception == null) {
            ndroutputstream.writeUInt32(0L, decrypt(""), decrypt(""));
            ndroutputstream.endStruct();
            return;
        }
        ndroutputstream.writeUInt32(ndroutputstream.nextReferentId(), decrypt(""), decrypt(""));
        ndroutputstream.beginStruct(decrypt(""));
        ndroutputstream.writeUInt32(1L, decrypt(""), decrypt(""));
        ndroutputstream.writeUInt32(0L, decrypt(""), decrypt(""));
        ndroutputstream.beginStruct(decrypt(""));
        ndroutputstream.writeUuid(new Uuid(decrypt("")), decrypt(""));
        PacketWriter ndroutputstream1 = new PacketWriter(true, null);
        StdObjRef.writeErrorCustomObjRef(ndroutputstream1, automationexception);
        // The object reference is serialized once just to measure it, and its size less 4 is
        // rounded up to a multiple of 8. For example, 37 bytes gives 33 plus 7 padding, written as
        // 40, while 36 bytes gives 32 because j equals 8.
        int i = ndroutputstream1.toByteArray().length - 4;
        int j = 8 - i % 8;
        ndroutputstream.writeUInt32(i + (j != 8 ? j : 0), decrypt(""), decrypt(""));
        ndroutputstream.writeUuid(new Uuid(decrypt("")), decrypt(""));
        ndroutputstream1 = ndroutputstream.createSubStream(true);
        StdObjRef.writeErrorCustomObjRef(ndroutputstream1, automationexception);
        byte errorObjRef[] = ndroutputstream1.toByteArray();
        ndroutputstream.writeBytes(errorObjRef, 0, errorObjRef.length, null);
    }

    /**
     * The body is cut into chunks of fragmentSize minus 24 bytes. For example, fragment size 1024
     * and a 2500-byte body give chunks of 1000, 1000 and 500, each with its own header carrying
     * the full body length.
     */
    final synchronized void sendFragmented(PacketWriter ndroutputstream, long callId, int contextId, long authContextId) {
        IRpcCommonHeader common = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        int maxChunkLength = fragmentSize - 24;
        try {
            byte body[] = ndroutputstream.toByteArray();
            boolean skipCheck = Dispatch.flowFlag;
            for (int offset = 0; skipCheck || offset < body.length; ) {
                skipCheck = false;
                int chunkLength = body.length - offset;
                if (chunkLength > maxChunkLength) {
                    chunkLength = maxChunkLength;
                    // Once any chunk hits the limit, the auth context id stays zero for the rest
                    // of the loop, so only a reply that fits in one fragment gets the auth
                    // trailer.
                    authContextId = 0L;
                }
                // The first-fragment flag is set only at offset 0, and the last-fragment flag only
                // when this chunk holds all the remaining bytes.
                int flags = (offset != 0 ? 0 : common.getValue(24)) | (chunkLength != body.length - offset ? 0 : common.getValue(25));
                ndroutputstream = new PacketWriter(true, debugStream);
                RpcHeader rpcheader = new RpcHeader(common.getValue(1), flags, callId);
                rpcheader.writeTo(ndroutputstream);
                ndroutputstream.writeUInt32(body.length, decrypt(""), decrypt(""));
                ndroutputstream.writeUInt16(contextId, decrypt(""), decrypt(""));
                ndroutputstream.writeUInt8(0, decrypt(""), decrypt(""));
                ndroutputstream.writeUInt8(0, decrypt(""), decrypt(""));
                ndroutputstream.writeBytes(body, offset, chunkLength, null);
                if (authContextId != 0L) {
                    // authentication trailer with a 16 byte verifier
                    ndroutputstream.beginStruct(decrypt(""));
                    // The padding needed to reach 16-byte alignment is measured and written into
                    // the trailer, followed by the context id and a 16-byte verifier whose first
                    // byte is 1.
                    int trailerStart = ndroutputstream.getPosition();
                    ndroutputstream.setPadded(true);
                    ndroutputstream.align(16);
                    int padLength = ndroutputstream.getPosition() - trailerStart;
                    ndroutputstream.writeUInt8(10, decrypt(""), decrypt(""));
                    ndroutputstream.writeUInt8(2, decrypt(""), decrypt(""));
                    ndroutputstream.writeUInt8(padLength, decrypt(""), decrypt(""));
                    ndroutputstream.writeUInt8(0, decrypt(""), decrypt(""));
                    ndroutputstream.writeUInt32(authContextId, decrypt(""), decrypt(""));
                    byte verifier[] = new byte[16];
                    verifier[0] = 1;
                    ndroutputstream.writeBytes(verifier, 0, verifier.length, decrypt(""));
                    ndroutputstream.endStruct();
                }
                byte pdu[] = ndroutputstream.toByteArray();
                // The patched frag length counts 16 auth bytes only when a trailer was written.
                RpcHeader.writeFragLength(pdu, pdu.length, authContextId != 0L ? 16 : 0, true);
                ndroutputstream.dump(pdu);
                output.write(pdu);
                output.flush();
                offset += chunkLength;
            }
        } catch (IOException ioexception) {
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char ac[] = s.toCharArray();
        int len = ac.length;
        for (int i = 0; i < len; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5, so
            // applying the method twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 74;
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
        }
        return new String(ac);
    }

    /**
     * pendingNotify starts true so the first routed request triggers listener notification, and
     * assoc group ids start at 1.
     */
    ConnectionHandler2(OutputStream outputstream, String hosts[], int port, InetAddress address, int remotePort) {
        nextAssocGroupId = 1;
        logPrefix = decrypt("");
        pendingNotify = true;
        fragmentBuffers = new Hashtable();
        this.hosts = hosts;
        this.port = port;
        output = outputstream;
        this.address = address;
        this.remotePort = remotePort;

    }

    private OutputStream output;
    private String hosts[];
    private int port;
    private InetAddress address;
    private int remotePort;
    /**
     * Stays 0 until a bind sets it from the client's max receive fragment.
     */
    private int fragmentSize;
    private Uuid connectionUuid;
    private int nextAssocGroupId;
    private int pduCount;
    /**
     * Holds the last bind ack, whose NTLM state is checked in handleAuthenticate and cleared on
     * the first request.
     */
    private BindAckPacket bindAck;
    /**
     * Static, so a listener added here is notified about every handler's connections.
     */
    private static Vector connectionListeners = new Vector();
    private PrintStream debugStream;
    private CallerCredentials callerCredentials;
    /**
     * Maps a boxed call id to its partial request bytes until that call's last fragment arrives.
     */
    private Hashtable fragmentBuffers;
    /**
     * Length of the current request, used to bound extension array sizes.
     */
    private int requestLength;
    private String logPrefix;
    private boolean pendingNotify;

}
