/*
 * Tests the client RPC connection against a peer thread on a loopback socket. The client binds,
 * checks the association group id and presentation context ids, collects a two-fragment response,
 * and sees a wait on a closed stream fail. Helpers build raw BIND, ALTER_CONTEXT and response PDUs
 * and patch in their fragment length, and bindPdu and withLength are package-visible for other
 * tests. A second test parses an ALTER_CONTEXT response that carries an auth length.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class RpcConnectionTest
{
    // a BIND (type 11) or ALTER_CONTEXT (14) for iid; the NDR transfer syntax is hidden
    // (RequestHeader), any UUID stands for it
    static byte[] bindPdu(int type, Uuid iid, long callId) throws IOException
    {
        PacketWriter w = new PacketWriter(true, null);
        // Flags 3 mark the PDU as both the first and the last fragment.
        new RpcHeader(type, 3, callId).writeTo(w);
        w.writeShort(5840, null, null);
        w.writeShort(5840, null, null);
        // Zero asks for no existing association group; one context element follows, with context
        // id 0 and one transfer syntax.
        w.writeLongAsInt(0L, null, null);
        w.writeByte(1, null, null);
        w.writeByte(0, null, null);
        w.writeShort(0, null, null);
        w.writeShort(0, null, null);
        w.writeByte(1, null, null);
        w.writeByte(0, null, null);
        // The interface UUID is followed by its 32-bit version, here 0.
        w.writeUuid(iid, null);
        w.writeLongAsInt(0L, null, null);
        w.writeUuid(new Uuid(), null);
        w.writeLongAsInt(2L, null, null);
        // The fragment length can only be patched in once the array is complete and its size is
        // known.
        return withLength(w);
    }

    static byte[] bindPdu(Uuid iid, long callId) throws IOException
    {
        return bindPdu(11, iid, callId);
    }

    static byte[] withLength(PacketWriter w) throws IOException
    {
        byte[] pdu = w.toByteArray();
        RpcHeader.writeFragLength(pdu, pdu.length, 0, true);
        return pdu;
    }

    /**
     * A response PDU (type 2) whose body is two zero 32-bit values; flags 1 and 2 below mark the
     * first and last fragment.
     */
    private static byte[] responseFragment(long callId, int flags) throws IOException
    {
        PacketWriter w = new PacketWriter(true, null);
        new RpcHeader(2, flags, callId).writeTo(w);
        w.writeLongAsInt(0L, null, null);
        w.writeLongAsInt(0L, null, null);
        return withLength(w);
    }

    // the peer answers the BIND as the server side does (RequestHeader, BindAckPacket),
    // then sends a reply in two fragments and closes
    @Test(timeout = 10000)
    public void bindsThenCollectsFragmentsUntilTheLast() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread() {
            public void run() {
                // try-with-resources closes the socket after the writes, so the client's next read
                // meets end of stream.
                try (Socket s = server.accept()) {
                    // Parses the client's BIND and answers with association group 77, which the
                    // client must report.
                    RequestHeader bind = new RequestHeader(new PacketReader(true, s.getInputStream(), null));
                    PacketWriter w = new PacketWriter(true, null);
                    new BindAckPacket(bind, 77L, "1").writeTo(w);
                    OutputStream out = s.getOutputStream();
                    out.write(withLength(w));
                    // Both fragments carry call id 9, so awaitResponse(9) gathers them together.
                    out.write(responseFragment(9L, 1));
                    out.write(responseFragment(9L, 2));
                } catch (IOException e) {
                }
            }
        };
        peer.start();
        RpcConnection connection = new RpcConnection("k", "127.0.0.1", server.getLocalPort(), null);
        Uuid iid = new Uuid();
        connection.bind(iid, bindPdu(iid, 5L), 5L);
        assertEquals(77L, connection.getAssocGroupId());
        // The first bound IID gets context id 0.
        assertEquals(0, connection.getContextId(iid));
        // A UUID that was never bound yields 1 here rather than an error.
        assertEquals(1, connection.getContextId(new Uuid()));
        // Fragments are collected until the one flagged last, giving two.
        assertEquals(2, connection.awaitResponse(9L).size());
        try {
            // The peer has closed and call 10 has no reply, so the wait must end in IOException.
            connection.awaitResponse(10L);
            fail();
        } catch (IOException closed) {
        }
        server.close();
    }

    // an ALTER_CONTEXT_RESP with an auth verifier: the client has no authenticator to read it with
    @Test
    public void alterContextResponseWithAVerifierReads() throws Exception
    {
        byte[] pdu = bindPdu(new Uuid(), 5L);
        RequestHeader bind = new RequestHeader(new PacketReader(true, new java.io.ByteArrayInputStream(pdu), null));
        // A nonzero authLength makes the ack carry an auth part, and writeFragLength is given
        // ack.getAuthLength() so the header matches.
        bind.authLength = 1;
        BindAckPacket ack = new BindAckPacket(bind, 77L, "1");
        PacketWriter w = new PacketWriter(true, null);
        ack.writeTo(w);
        pdu = w.toByteArray();
        RpcHeader.writeFragLength(pdu, pdu.length, ack.getAuthLength(), true);
        PacketReader in = new PacketReader(true, new java.io.ByteArrayInputStream(pdu), null);
        // AuthBindAckPacket reads the PDU without any authenticator and still yields the group id.
        assertEquals(77L, new AuthBindAckPacket(in, new RpcHeader(in)).getAssocGroupId());
    }
}
