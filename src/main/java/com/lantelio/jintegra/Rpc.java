/*
 * Builds, fragments and sends one DCE/RPC request over an RpcConnection, then reassembles and
 * parses the reply. call binds the interface and has the subclass marshal its arguments through
 * writeBody, which is expected to start with writeHeader. It then splits those bytes into
 * fragments sized to the connection's maximum, each carrying a protocol header, the opnum, an
 * optional object UUID and, unless the auth is NullAuth, an auth trailer. Next it waits for the
 * matching call id, rejects fault or unexpected packet types, and strips headers and trailers from
 * every reply fragment. The joined payload goes to readBody, which relies on readResponseHeader to
 * pick up any returned error object. Causality tracking is entered in writeHeader and left in
 * call's finally block, where the connection is also released.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a DCE/RPC RPC call.  Implementations of this class exist for
 * each kind of DCE/RPC call we want to make.
 */
abstract class Rpc implements RpcConstantsRequester {

    /**
     * Set once by the static initializer: 8 plus a value from the common header table, it is the
     * fragment header size before any object UUID.
     */
    private static int headerSize = 0;
    /**
     * Boundary the auth trailer must start on, in both writeAuthTrailer and the fragment size
     * maths in call.
     */
    private static int alignment = 16;  // bytes
    RpcConnection connection;
    long     referenceId;
    /**
     * Stays null unless readFault converts an error object found in the response.
     */
    AutomationException exception;
    /**
     * Overwritten by writeHeader with the id returned from enterCausality, so call's finally block
     * can leave the same causality.
     */
    Uuid     interfaceId = null;
    int      majorVersion = 0, minorVersion = 0;
    /**
     * requestBytes holds the marshalled body split across fragments; responseBytes holds the
     * reassembled reply payload and also bounds the lengths accepted by checkResponseLength.
     */
    private byte[]   requestBytes, responseBytes;

    static {
        headerSize = 8 + ((IRpcCommonHeader)InternalInstanciator.getObj(new RpcHeaderKey())).getValue(21);
    }

    abstract int getOpnum();

    abstract String getMethodName();

    AutomationException getException() {
        return this.exception;
    }

    void setInterfaceId(Uuid interfaceId) {
        this.interfaceId = interfaceId;
    }

    void setVersion(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * Requires setVersion to have been called first, because a major version of 0 throws instead
     * of writing the header.
     */
    final void writeHeader(PacketWriter packet) throws IOException {
        if (this.majorVersion == 0) {
            throw new RuntimeException(Messages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
        }
        packet.beginStruct(decode(""));
        packet.beginStruct(decode(""));
        packet.writeUnsignedShort(this.majorVersion, decode(""), decode(""));
        packet.writeUnsignedShort(this.minorVersion, decode(""), decode(""));
        packet.endStruct();
        packet.writeUnsignedInt(0L, decode(""), decode(""));
        packet.writeUnsignedInt(0L, decode(""), decode(""));

        // Causality is entered here, so every call that writes a header must reach call's finally
        // block to leave it again.
        this.interfaceId = CausalityTracker.enterCausality(this.referenceId, this.getMethodName());

        packet.writeUuid(this.interfaceId, decode(""));
        packet.writeUnsignedInt(0L, decode(""), decode(""));
        packet.endStruct();
    }

    /**
     * Adds nothing under NullAuth; otherwise pads to the 16-byte alignment, records the pad count,
     * and writes 8 header bytes plus a 16-byte verifier, the 24 bytes call reserves as
     * authTrailerSize. Example: at position 40 the pad is 8 and the trailer starts at 48.
     */
    private final void writeAuthTrailer(RpcConnection connection, PacketWriter packet)
         throws IOException {
        if (connection.getAuth() instanceof NullAuth)  return;
        packet.setAlignmentEnabled(true);
        packet.beginStruct(decode(""));
        long authContext = connection.getAuthContextId();
        int pad = packet.getPosition();
        packet.alignTo(alignment);
        pad = packet.getPosition() - pad;
        packet.writeUnsignedByte(10, decode(""), decode(""));
        packet.writeUnsignedByte(2, decode(""), decode(""));
        packet.writeUnsignedByte(pad, decode(""), decode(""));                // pad length
        packet.writeUnsignedByte(0, decode(""), decode(""));
        packet.writeUnsignedInt(authContext, decode(""), decode(""));
        byte[] authVerifier = new byte[16];
        authVerifier[0] = 1;
        packet.writeBytes(authVerifier, 0, 16, decode(""));
        packet.endStruct();
    }

    /**
     * Reads a leading int, then a return value. A nonzero value means a block of fault entries
     * follows, and entries tagged with the known error UUIDs carry a marshalled object reference
     * that readFault turns into exception.
     */
    void readResponseHeader(PacketReader packet) throws IOException {
        packet.beginStruct(decode(""));
        packet.readUnsignedInt(decode(""), decode(""));

        long retval = packet.readUnsignedInt(decode(""), decode(""));
        if (retval != 0) {
            packet.beginStruct(decode(""));
            long nCompFaults = packet.readUnsignedInt(decode(""), decode(""));
            // The entry count is checked against the response length before the loop, so a corrupt
            // count cannot drive an unbounded number of iterations.
            checkResponseLength(nCompFaults);
            packet.readUnsignedInt(decode(""), decode(""));
            for (int i = 0; i < nCompFaults; i++) {
                packet.beginStruct(decode(""));

                packet.alignTo(8);
                // Only the first entry carries its own object UUID; later entries use NULL_UUID,
                // so they match the error case on the interface UUID alone.
                Uuid obj = i == 0 ? packet.readUuid(decode(""), decode("")) : ComConstants.NULL_UUID;
                long error = packet.readUnsignedInt(decode(""), decode(""));
                // The value is used as a byte count for an array below, so it is validated before
                // allocation.
                checkResponseLength(error);
                Uuid itf = packet.readUuid(decode(""), decode(""));
                Log.log(3, decode("") + obj + decode("") + itf);
                if ((obj.equals(ComConstants.ERR_UUID1) ||
                     obj.equals(ComConstants.ERR_UUID2) ||
                     obj.equals(ComConstants.NULL_UUID))
                    && itf.equals(ComConstants.ERR_UUID3)) {
                    // the fault data holds a marshalled object reference
                    byte[] bytes = new byte[(int)error];
                    packet.readBytes(bytes, null);
                    readFault(packet, bytes);
                } else {
                    packet.readUnsignedInt(decode(""), decode(""));
                    packet.readBytes(new byte[(int)error], decode(""));
                }
                packet.endStruct();
            }
            packet.alignTo(8);
            packet.endStruct();
        }
        packet.endStruct();
    }

    /**
     * Before any response is stored the limit is Integer.MAX_VALUE; afterwards it is the payload
     * length, so with a 200-byte payload a length of 500, or any negative value, throws
     * IOException.
     */
    private void checkResponseLength(long length) throws IOException {
        long limit = this.responseBytes != null ? this.responseBytes.length : Integer.MAX_VALUE;
        if (length < 0 || length > limit) {
            throw new IOException("Invalid length in RPC response: " + length);
        }
    }

    /**
     * Parses a StdObjRef from the fault bytes, consumes whatever follows it so the sub-reader ends
     * exactly at the buffer's end, and keeps the converted AutomationException.
     */
    void readFault(PacketReader packet, byte[] bytes) throws IOException {
        PacketReader newPacket = packet.fromBytes(bytes);
        newPacket.setAlignmentEnabled(true);
        StdObjRef sor = new StdObjRef(false, false, newPacket);
        
        newPacket.readBytes(new byte[bytes.length - newPacket.getPosition()], decode(""));
        this.exception = sor.toAutomationException();
    }

    /**
     * Subclasses returning true make call send the request and skip the reply instead of waiting
     * for it.
     */
    boolean usesFragmentation() {return false;}

    byte[] getRequestBytes() {
        return this.requestBytes;
    }

    byte[] getResponseBytes() {
        return this.responseBytes;
    }

    void call(RpcConnection connection, Uuid oid,
              long referenceId, Uuid interfaceId) throws IOException {
        // The caller must have marked the connection in use; the finally block releases it on
        // every exit after this check.
        if (!(connection.inUse))
            throw new RuntimeException(Messages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);

        try {
            this.connection = connection;
            this.referenceId = referenceId;

            connection.bindInterface(interfaceId);
            PacketWriter packet = connection.newWriter();
            packet.setAlignmentEnabled(true);

            // Position counting starts 16 bytes later when an object UUID is present, the same
            // difference that fragmentHeaderSize adds.
            packet.setOffset(oid == null ? 0x18 : 0x28);

            this.writeBody(packet);
            this.requestBytes = packet.toByteArray();

            int maxFragmentSize = connection.getMaxFragmentSize();
            int fragmentHeaderSize = headerSize + (oid == null ? 0 : 16);
            int authTrailerSize = connection.getAuth() instanceof NullAuth ? 0 : 24;
            int availableBytes = maxFragmentSize - fragmentHeaderSize - authTrailerSize;
            // with authentication the trailer must start on an aligned offset
            if (authTrailerSize != 0) {
                // Shrinks the per-fragment payload so header plus payload ends on the alignment.
                // Example with fragmentHeaderSize 24, maximum 1024 and auth: 1024-24-24=976,
                // (976+24)%16=8, so the pad is 8 and availableBytes becomes 968.
                int pad = alignment - (availableBytes + fragmentHeaderSize) % alignment;
                availableBytes -= pad == alignment ? 0 : pad;
            }
            long callId = connection.nextCallId();
            Log.log(2, decode("") + this.getMethodName() + decode("") + callId + decode("") + oid);
            for (int byteNo = 0, fragmentNo = 0; byteNo < this.requestBytes.length;
                 fragmentNo++) {
                int payloadSize = Math.min(this.requestBytes.length - byteNo, availableBytes);
                int fragSize = payloadSize + fragmentHeaderSize + authTrailerSize;
                if (authTrailerSize != 0) {
                    // Adds the same padding writeAuthTrailer will insert. Example: payload 100 and
                    // header 24 give 124%16=12, so the pad is 4 and fragSize is 100+24+24+4=152.
                    int pad = alignment - (payloadSize + fragmentHeaderSize) % alignment;
                    fragSize += pad == alignment ? 0 : pad;
                }
                // A request that fits in one fragment is both first and last, so it gets both
                // flags below and no fragment logging.
                boolean lastFragment = this.requestBytes.length - byteNo <= availableBytes;
                if (fragmentNo != 0 || !lastFragment) {
                    if (fragmentNo == 0) {
                        Log.log(3, decode("") + this.getMethodName() + decode("") + callId);
                    } else if (lastFragment) {
                        Log.log(3, decode("") + this.getMethodName() + decode("") + callId);
                    } else {
                        Log.log(3, decode("") + this.getMethodName() + decode("") + callId);
                    }
                }

                IRpcCommonHeader common = (IRpcCommonHeader)InternalInstanciator.getObj(this);
                int flags = 0
                            | (fragmentNo == 0 ? common.getValue(24) : 0)
                            | (lastFragment ? common.getValue(25) : 0)
                            | (oid != null ? common.getValue(27) : 0);
                // The auth length of 16 matches the verifier size written by writeAuthTrailer.
                RpcHeader header =
                    new RpcHeader(common.getValue(0), flags,
                                  callId, fragSize, connection.getAuth() instanceof NullAuth ? 0 : 16);
                packet = connection.newWriter();
                header.writeTo(packet);
                // Every fragment repeats the total body length, not its own payload size.
                packet.writeUnsignedInt(this.requestBytes.length, decode(""), decode(""));
                packet.writeUnsignedShort(connection.getContextId(interfaceId), decode(""), decode(""));
                packet.writeUnsignedShort(this.getOpnum(), decode(""), decode(""));
                if (oid != null)
                    packet.writeUuid(oid, decode(""));

                packet.writeBytes(this.requestBytes, byteNo, payloadSize, null);
                byteNo += payloadSize;
                packet.setAlignmentEnabled(true);
                this.writeAuthTrailer(connection, packet);
                connection.send(packet.toByteArray());
                packet.trace(packet.toByteArray());
            }

            if (this.usesFragmentation()) {
                connection.skipResponse(new Long(callId));
                return;
            }
            // All reply fragments for this call id are gathered before parsing; the first decides
            // the packet type and byte order.
            Vector fragments = connection.awaitResponse(new Long(callId));
            byte[] firstBytes = (byte[])fragments.firstElement();
            PacketReader response = connection.readerFor(firstBytes);
            boolean littleEndian = response.isLittleEndian();
            RpcHeader header = new RpcHeader(response);
            IRpcCommonHeader common = (IRpcCommonHeader)InternalInstanciator.getObj(this);
            // A fault packet becomes an AutomationException carrying its status; any other type
            // that is not a response is a protocol error.
            if (header.getPacketType() != common.getValue(1)) {
                if (header.getPacketType() == common.getValue(2)) {
                    RpcStatusException e = new RpcStatusException(response);
                    packet.trace(firstBytes);
                    Object[] args = {Long.toString(e.getStatus()), this.getMethodName(), Long.toString(callId)};
                    Log.error(Messages.translate(Messages.RPC_FAULT_RECEIVED, args));
                    throw new AutomationException(e.getStatus(), Messages.INVOKE);
                }
                Object[] args = {this.getMethodName(), Long.toString(callId), Integer.toString(header.getPacketType())};
                Log.error(Messages.translate(Messages.RPC_PROTOCOL_ERROR, args));

                throw new RuntimeException(Messages.translate(Messages.EXPECTED_RESPONSE_BUT_GOT,
                                                              Integer.toString(header.getPacketType())));

            }

            Log.log(2, decode("") + this.getMethodName() + decode("") + callId);

            int fullPayloadSize = (int)response.readUnsignedInt(decode(""), decode(""));
            response.readUnsignedShort(decode(""), decode(""));
            response.readUnsignedByte(decode(""), decode(""));
            response.readUnsignedByte(decode(""), decode(""));
            // The leading 24 counts the skipped fragment header, and auth adds its length plus 8.
            // Example: a 200-byte fragment with auth length 16 gives 16+8+24=48, so 152 bytes are
            // copied from offset 24.
            int trailerSize = header.getAuthLength();
            if (trailerSize != 0) trailerSize += 8;
            trailerSize += 24;
            // The initial buffer size is capped by the bytes actually received and never negative,
            // so a bad header value cannot force a huge allocation.
            long receivedBytes = (long) firstBytes.length * fragments.size();
            ByteArrayOutputStream responseStream =
                new ByteArrayOutputStream((int) Math.max(0L, Math.min((long) fullPayloadSize, receivedBytes)));

            // strip the 24 byte fragment header and the trailer from every fragment
            Enumeration fragmentStream = fragments.elements();
            while (fragmentStream.hasMoreElements()) {
                firstBytes = (byte[])fragmentStream.nextElement();
                responseStream.write(firstBytes, 24, firstBytes.length - trailerSize);
            }
            this.responseBytes = responseStream.toByteArray();
            packet.trace(this.responseBytes);

            // The joined payload is read with the byte order of the first fragment.
            response = connection.payloadReader(this.responseBytes, littleEndian);
            response.setAlignmentEnabled(true);
            this.readBody(response);
        } finally {

            // Leaves causality only when a reference id was given and writeHeader set an interface
            // id.
            if (referenceId != 0 && this.interfaceId != null)
                CausalityTracker.leaveCausality(referenceId, this.getMethodName(), this.interfaceId);
            RpcConnection.release(connection);
        }
    }

    abstract void writeBody(PacketWriter packet) throws IOException;

    abstract void readBody(PacketReader packet)
        throws IOException;

    /**
     * XORs each character with one of five key characters chosen by index modulo 5, so applying it
     * twice returns the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            char myChar = chars[i];

            char keyChar;
            switch (i % 5) {
            case 0:
                keyChar = 65;
                break;
            case 1:
                keyChar = 42;
                break;
            case 2:
                keyChar = 122;
                break;
            case 3:
                keyChar = 38;
                break;
            default:
                keyChar = 107;
            }

            chars[i] = (char) (myChar ^ keyChar);
        }
        return new String(chars);
    }
}
