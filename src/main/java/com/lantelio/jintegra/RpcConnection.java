package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client connection (a DCE/RPC association over TCP): binds the
 * interfaces that calls go to (BIND, then ALTER_CONTEXT), sends the PDUs of
 * Rpc.call and collects the fragments of the replies by call id, as its
 * reader thread (PDUManagerImpl) hands them in. Connections are taken from
 * and given back to ConnectionPool.
 */
final class RpcConnection implements PDUFeedable {
    // OXID bindings -> the address they were got from (registerConnection)
    private static final Hashtable endpoints = new Hashtable();
    /**
     * Guarded by the class lock; each connection gets a distinct id, counting from 0.
     */
    private static long authContextCounter;

    boolean inUse;
    final String key;
    final AuthInfo authInfo;
    private final AuthBase auth;
    private final long authContextId;
    private final OutputStream out;
    // interface Uuid -> presentation context id (Integer)
    private final Hashtable contexts = new Hashtable();
    // call id (Long) -> fragments received (Vector of byte[]), and the calls complete
    private final Hashtable fragments = new Hashtable();
    private final Hashtable responses = new Hashtable();
    private final Vector skipped = new Vector();
    private long callId;
    private long assocGroupId;
    /**
     * Used until the bind ack replaces it with the server's maxRecvFrag.
     */
    private int maxFragmentSize = 5840;
    private boolean closed;

    RpcConnection(String key, String host, int port, AuthInfo authInfo) throws IOException {
        this.key = key;
        this.authInfo = authInfo;
        this.auth = AuthBase.create(authInfo);
        synchronized (RpcConnection.class) {
            authContextId = authContextCounter++;
        }
        try {
            // Connects as a privileged action; the connector also starts the reader that feeds
            // this connection's PDUs.
            out = (OutputStream) AccessController.doPrivileged(new SocketConnector(null, -1, host, port, 0, this));
        } catch (PrivilegedActionException e) {
            // Unwraps the connector's IOException.
            throw (IOException) e.getException();
        }
    }

    /** A connection to the address, bound to iid, taken from the pool or opened. */
    static RpcConnection getConnection(InstanceInfo address, Uuid iid, AuthInfo authInfo) throws IOException {
        // Pooled connections are keyed by the address and matched on the auth info.
        RpcConnection connection = ConnectionPool.take(address.getKey(), authInfo);
        if (connection == null) {
            InstanceInfo via = (InstanceInfo) endpoints.get(address);
            // The host comes from the registered source address when there is one; the port always
            // from address.
            connection = new RpcConnection(address.getKey(), (via != null ? via : address).getHost(), address.getPort(), authInfo);
        }
        // Marked busy before binding.
        connection.inUse = true;
        try {
            connection.bindInterface(iid);
        } catch (IOException | RuntimeException e) {
            // A connection that failed to bind is closed, never handed to the caller.
            connection.close();
            throw e;
        }
        return connection;
    }

    static RpcConnection forEndpoint(InstanceInfo bindings, Uuid iid, AuthInfo authInfo) throws IOException {
        return getConnection(bindings, iid, authInfo);
    }

    // the OXID's bindings are reached at the host of the address they came from
    static void registerConnection(InstanceInfo bindings, InstanceInfo address) {
        endpoints.put(bindings, address);
    }

    static void release(RpcConnection connection) {
        connection.inUse = false;
        // A connection whose socket has closed is dropped rather than pooled.
        if (!connection.closed)
            ConnectionPool.put(connection.key, connection);
    }

    void selectInterface(Uuid iid) throws IOException {
        bindInterface(iid);
    }

    /**
     * Makes iid a presentation context of the association: BIND (with the
     * authenticator's tokens, then AUTH3) for the first, ALTER_CONTEXT after.
     */
    synchronized void bindInterface(Uuid iid) throws IOException {
        // Set even when iid is already bound, so the current authenticator is always this
        // connection's.
        AuthBase.setCurrent(auth);
        if (contexts.get(iid) != null)
            return;
        boolean first = contexts.isEmpty();
        RequestHeader request = first ? new RequestHeader(iid, 0, this, auth) : new BindPacket(iid, 0, this);
        PacketWriter writer = newWriter();
        request.write(writer);
        byte[] pdu = writer.toByteArray();
        // The fragment length is patched in after serializing, once the size is known.
        RpcHeader.writeFragLength(pdu, pdu.length, request.getAuthLengthValue(), true);
        bind(iid, pdu, request.getCallId());
    }

    // sends the BIND (the first) or ALTER_CONTEXT pdu for iid and takes the answer to callId
    synchronized void bind(Uuid iid, byte[] pdu, long callId) throws IOException {
        // Recomputed here, since bind can also be called directly.
        boolean first = contexts.isEmpty();
        send(pdu);
        // The wait inside awaitResponse releases this monitor, so the reader thread can file the
        // answer while bind holds the lock.
        PacketReader in = readerFor((byte[]) awaitResponse(new Long(callId)).firstElement());
        RpcHeader header = new RpcHeader(in);
        IRpcCommonHeader common = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        int expected = common.getValue(first ? 4 : 7);
        if (header.getPacketType() != expected) {
            // The reject reason is read only for that packet type; otherwise -1 is reported.
            int reason = header.getPacketType() == common.getValue(5) ? new ShutdownPacket(in).rejectReason : -1;
            throw new IOException(Messages.translate(first ? Messages.EXPECTED_BIND_ACK_BUT_GOT : Messages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT,
                                                     Integer.toString(header.getPacketType()), Integer.toString(reason)));
        }
        if (first) {
            BindAckPacket ack = new BindAckPacket(in, header, auth);
            assocGroupId = ack.getAssocGroupId();
            // Later requests fragment to the size the server accepts.
            maxFragmentSize = ack.maxRecvFrag;
            // AUTH3 is sent only when there is a token, and no answer to it is awaited.
            if (!(auth instanceof NullAuth)) {
                PduMessage auth3 = new PduMessage(auth, authContextId);
                PacketWriter writer = newWriter();
                auth3.write(writer);
                pdu = writer.toByteArray();
                RpcHeader.writeFragLength(pdu, pdu.length, auth3.getAuthLength(), true);
                send(pdu);
            }
        } else {
            // Constructed only to read the response; the object is not kept.
            new AuthBindAckPacket(in, header);
        }
        // Context ids count up from 0 in bind order: the third interface bound gets 2.
        contexts.put(iid, new Integer(getContextId(iid)));
    }

    PacketWriter newWriter() {
        return new PacketWriter(true, NDRStream.defaultLogStream);
    }

    // this package writes its PDUs little-endian, whatever their data representation says (RpcHeader)
    PacketReader readerFor(byte[] pdu) {
        return new PacketReader(true, new ByteArrayInputStream(pdu), NDRStream.defaultLogStream);
    }

    PacketReader payloadReader(byte[] stub, boolean littleEndian) {
        return new PacketReader(littleEndian, new ByteArrayInputStream(stub), NDRStream.defaultLogStream);
    }

    int getMaxFragmentSize() {
        return maxFragmentSize;
    }

    AuthBase getAuth() {
        return auth;
    }

    long getAuthContextId() {
        return authContextId;
    }

    synchronized long nextCallId() {
        // Call ids start at 1 on each connection.
        return ++callId;
    }

    long getAssocGroupId() {
        return assocGroupId;
    }

    // the context id of iid, or the one that binding it will give
    synchronized int getContextId(Uuid iid) {
        // An unbound iid gets contexts.size(), the id bind will give it as long as no other bind
        // runs first.
        Integer id = (Integer) contexts.get(iid);
        return id != null ? id.intValue() : contexts.size();
    }

    void send(byte[] pdu) throws IOException {
        if (closed)
            throw new IOException(Messages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND);
        // Locking out keeps each PDU from concurrent senders whole on the stream.
        synchronized (out) {
            out.write(pdu);
            out.flush();
        }
    }

    /** Waits for the last fragment of the reply to callId; returns the fragments (byte[]). */
    synchronized Vector awaitResponse(Long callId) throws IOException {
        // A loop, since notifyAll wakes every waiter whenever any call completes or the connection
        // closes.
        while (responses.get(callId) == null) {
            if (closed)
                throw new IOException(Messages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE);
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException(Messages.translate(Messages.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED, e));
            }
        }
        // Removing the entry hands each reply out only once.
        return (Vector) responses.remove(callId);
    }

    /** Drops the reply to callId. */
    synchronized void skipResponse(Long callId) {
        // If the reply has not arrived yet, its id is remembered so newPDU discards it on arrival.
        if (responses.remove(callId) == null)
            skipped.addElement(callId);
    }

    /** Reads one PDU (the reader thread) and files it under its call id. */
    public void newPDU(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[16];
        data.readFully(header);
        // The 16-byte header holds the fragment length; a length under 16 is rejected before
        // allocating.
        int length = RpcHeader.readFragLength(header, true);
        if (length < header.length)
            throw new IOException(Messages.translate(Messages.PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER, Integer.toString(length)));
        byte[] pdu = new byte[length];
        System.arraycopy(header, 0, pdu, 0, header.length);
        data.readFully(pdu, header.length, length - header.length);
        Long id = new Long(RpcHeader.readCallId(pdu, true));
        // Reading happens outside the monitor; only filing the fragment takes it.
        synchronized (this) {
            Vector received = (Vector) fragments.get(id);
            if (received == null)
                fragments.put(id, received = new Vector());
            received.addElement(pdu);
            // Fragments collect in arrival order until the last one: a reply in three fragments
            // reaches awaitResponse as one Vector of three.
            if (RpcHeader.isLastFragment(pdu)) {
                fragments.remove(id);
                // A skipped reply is dropped and its id forgotten.
                if (!skipped.removeElement(id))
                    responses.put(id, received);
                notifyAll();
            }
        }
    }

    public synchronized void connectionClosed() {
        closed = true;
        ConnectionPool.remove(key, this);
        // Wakes the waiters so they throw instead of waiting forever.
        notifyAll();
    }

    void close() {
        try {
            // Errors are ignored; closed is set only once the reader reports the end through
            // connectionClosed.
            out.close();
        } catch (IOException e) {
        }
    }
}
