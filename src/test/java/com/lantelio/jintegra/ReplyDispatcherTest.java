package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Vector;
import org.junit.Test;

public class ReplyDispatcherTest
{
    // the OXID resolver that the server side starts, called by this package's
    // client Rpcs over a loopback connection (bound with a written BIND: the
    // transfer syntax and the resolver's interface id are hidden)
    @Test(timeout = 20000)
    public void oxidResolverAnswersOverLoopback() throws Exception
    {
        // Reading the field starts the server side. The local variable itself is not used.
        ReplyDispatcher dispatcher = ReplyDispatcher.instance; // starts the server side
        RpcConnection connection = new RpcConnection("k", "127.0.0.1", ConnectionHandlerImpl.getLocalPort(), null);
        Uuid iid = new Uuid();
        connection.bind(iid, RpcConnectionTest.bindPdu(iid, 1L), 1L);
        Uuid other = new Uuid();
        // This is an ALTER_CONTEXT for a second interface, and it gets context id 1 after the
        // first interface's 0.
        connection.bind(other, RpcConnectionTest.bindPdu(14, other, 2L), 2L);
        assertEquals(1, connection.getContextId(other));

        // 1000 OIDs: the request goes in two fragments that the server joins
        Vector add = new Vector();
        for (long oid = 1; oid <= 1000; oid++)
            add.addElement(new Long(oid));
        // Set id 0 asks for a new ping set, so a non-zero id coming back shows one was made.
        RemRefCounts complexPing = new RemRefCounts(add, new Vector(), 0L, 0);
        connection.inUse = true;
        complexPing.call(connection, null, 0, iid);
        assertNotEquals(0L, complexPing.getSetId());

        connection.inUse = true;
        // Pings the set just made, using the id the server returned.
        new SimplePingRequest(complexPing.getSetId()).call(connection, null, 0, iid);

        // the reply comes, but its string bindings lack their hidden terminators (README)
        ResolveOxidRequest resolve = new ResolveOxidRequest(ReplyDispatcher.localOxid);
        connection.inUse = true;
        try {
            resolve.call(connection, null, 0, iid);
            fail();
        } catch (EOFException e) {
            // The response bytes are present, so the reply arrived before the read ran out.
            assertNotNull(resolve.getResponseBytes());
        }

        // IOXIDResolver has no opnum 6: the server answers with a fault
        connection.inUse = true;
        try {
            UnAdvise unAdvise = new UnAdvise(1L);
            unAdvise.setVersion(5, 7);
            unAdvise.call(connection, null, 0, iid);
            fail();
        } catch (AutomationException e) {
            assertEquals(1745L, e.getCode());
        }
    }

    // activation on a host; its resolver address's port is hidden
    @Test(timeout = 20000)
    public void activationStopsAtTheHiddenResolverPort() throws Exception
    {
        try {
            ObjectResolver.getInstanceForHost("127.0.0.1").resolveOxid(new Uuid(), new Uuid(), null);
            fail();
        } catch (StringIndexOutOfBoundsException e) {
        }
    }

    // a ComplexPing (opnum 2) that asks for a new ping set (set id 0), as a request PDU
    private static byte[] newPingSet(long callId) throws Exception
    {
        // Header type 0 (request) with flags 3 (first and last fragment), then alloc hint 0,
        // context id 0 and opnum 2.
        PacketWriter w = new PacketWriter(true, null);
        new RpcHeader(0, 3, callId).writeTo(w);
        w.writeLongAsInt(0L, null, null);
        w.writeShort(0, null, null);
        w.writeShort(2, null, null);
        // Alignment is turned on only for the body, after the fixed-size header fields.
        w.setAlignmentEnabled(true);
        Vector add = new Vector();
        // The call id doubles as the OID, so each request adds a different one.
        add.addElement(new Long(callId));
        new RemRefCounts(add, new Vector(), 0L, 0).writeBody(w);
        // The fragment length is patched in once the body's size is known.
        return RpcConnectionTest.withLength(w);
    }

    // the server side of a new connection, fed a BIND and then new ping sets in process:
    // the listeners are told of the connection once, and each set gets its own id even
    // within one millisecond
    @Test(timeout = 20000)
    public void aNewConnectionIsToldToListenersAndEachNewPingSetGetsItsOwnId() throws Exception
    {
        final Vector told = new Vector();
        ConnectionListener listener = new ConnectionListener() {
            public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
                told.addElement(address);
                return true;
            }
            public void connectionClosed(InetAddress address) {}
        };
        ConnectionHandler2.addConnectionListener(listener);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ConnectionHandler2 server = new ConnectionHandler2(out, new String[0], 1, InetAddress.getLoopbackAddress(), 2);
            server.newPDU(new ByteArrayInputStream(RpcConnectionTest.bindPdu(new Uuid(), 1L)));
            HashSet ids = new HashSet();
            // Ten requests, with call ids 2 to 11, on one connection after one BIND.
            for (long callId = 2; callId < 12; callId++) {
                // Reset so that each reply starts at offset 0 of the buffer.
                out.reset();
                server.newPDU(new ByteArrayInputStream(newPingSet(callId)));
                // The new set id is the first 8 bytes after the 24-byte response header, read
                // little-endian.
                ids.add(ByteBuffer.wrap(out.toByteArray(), 24, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
            }
            // There is one connection, so listeners are told once despite the ten requests.
            assertEquals(1, told.size());
            assertEquals(10, ids.size());
        } finally {
            // The listener list is static, so the listener is removed even when an assertion
            // fails.
            ConnectionHandler2.removeConnectionListener(listener);
        }
    }

    // the scheduler runs a resolver's execute every few seconds: once the ping set
    // interval (two minutes) has passed since the last ping, it pings again
    @Test
    public void aResolverPingsAgainOneIntervalAfterItsLastPing() throws Exception
    {
        ObjectResolver resolver = ObjectResolver.getInstanceForHost("pinged");
        resolver.execute();
        long pinged = resolver.lastPingTime;
        // Moves the last ping back by exactly the two-minute interval.
        resolver.lastPingTime -= 2 * 60 * 1000;
        resolver.execute();
        // The second execute must set a new ping time rather than leave the moved one.
        assertNotEquals(pinged - 2 * 60 * 1000, resolver.lastPingTime);
    }
}
