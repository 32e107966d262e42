package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

/**
 * A Java event source exported with connection points: a client finds the
 * point for an outgoing interface and advises and unadvises its sink.
 */
public class ConnectionPointTest
{
    public interface TickListener
    {
        void tick(int n);
    }

    // the proxy of a remote sink, as generated for an outgoing interface
    public static class TickListenerProxy extends Dispatch implements TickListener
    {
        public TickListenerProxy(Object objRef) throws IOException {super(objRef, null);}
        /**
         * tick does nothing; the tests only check that the proxy gets attached.
         */
        public void tick(int n) {}
    }

    public static class Clock
    {
        Vector listeners = new Vector();
        /**
         * Advise and Unadvise end up here, as the listener counts below show.
         */
        public void addTickListener(TickListener l) {listeners.addElement(l);}
        public void removeTickListener(TickListener l) {listeners.removeElement(l);}
    }

    private static PacketWriter writer()
    {
        // Writer and reader use the same flag and both have alignment on, so what one writes the
        // other reads back.
        PacketWriter out = new PacketWriter(true, null);
        out.setAlignmentEnabled(true);
        return out;
    }

    private static PacketReader reader(PacketWriter out)
    {
        return reader(out.toByteArray());
    }

    private static PacketReader reader(byte[] bytes)
    {
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(bytes), null);
        in.setAlignmentEnabled(true);
        return in;
    }

    @Test
    public void aSinkIsAdvisedAndUnadvisedOnTheSourcesConnectionPoint() throws Exception
    {
        Uuid outgoing = new Uuid();
        // Registers the outgoing interface so the point can map its IID to the proxy class.
        InterfaceDesc.registry.put(outgoing, new InterfaceDesc(outgoing, TickListenerProxy.class, null, 3, new MemberDesc[0]));
        Clock clock = new Clock();
        // The clock is exported for IConnectionPointContainer; the handle found by its IPID
        // dispatches the calls.
        StdObjRef container = ExportTable.marshal(clock, ComConstants.IID_ICONNECTION_POINT_CONTAINER, null);
        ComProxyHandle handle = ExportTable.lookupIpid(container.ipid);

        // FindConnectionPoint (opnum 4) makes the point, then its answer stops at the
        // emptied IID_ICONNECTION_POINT (README)
        PacketWriter find = writer();
        find.writeUuid(outgoing, null);
        try {
            // The exception is expected; the point is registered before it is thrown.
            handle.dispatchToIpid(reader(find), writer(), container.ipid, 4);
        } catch (StringIndexOutOfBoundsException e) {
        }
        // The point is stored under the outgoing IID, and its IPID addresses the calls that
        // follow.
        Uuid point = (Uuid) ((ProxyDispatchTable) handle.connectionPoints.get(outgoing)).getIpid();

        // Advise (opnum 5) with the sink's MInterfacePointer: an OBJREF with empty bindings
        PacketWriter objref = new PacketWriter(true, null);
        StdObjRef.writeObjRef(objref, new Uuid(), 0L, 5L, 1234L, 99L, new Uuid(), new InstanceInfo());
        objref.writeUnsignedInt(0L, null, null);
        byte[] bytes = objref.toByteArray();
        PacketWriter advise = writer();
        // 0x20000 is the referent id of the non-null pointer; the length is then written twice, as
        // the byte count and as the array's conformance.
        advise.writeUnsignedInt(0x20000L, null, null);
        advise.writeUnsignedInt(bytes.length, null, null);
        advise.writeUnsignedInt(bytes.length, null, null);
        advise.writeBytes(bytes, 0, bytes.length, null);
        PacketWriter reply = writer();
        // Advise returns null; its reply holds the cookie followed by HRESULT 0.
        assertNull(ExportTable.lookupIpid(point).dispatchToIpid(reader(advise), reply, point, 5));
        PacketReader in = reader(reply);
        long cookie = in.readUnsignedInt(null, null);
        assertEquals(0L, in.readUnsignedInt(null, null));
        // One listener, a proxy of the registered class, is now on the clock.
        assertEquals(1, clock.listeners.size());
        assertTrue(clock.listeners.elementAt(0) instanceof TickListenerProxy);

        // Unadvise (opnum 6) with the cookie
        PacketWriter unadvise = writer();
        unadvise.writeUnsignedInt(cookie, null, null);
        reply = writer();
        handle.dispatchToIpid(reader(unadvise), reply, point, 6);
        // Unadvise with that cookie answers HRESULT 0 and removes the listener.
        assertEquals(0L, reader(reply).readUnsignedInt(null, null));
        assertEquals(0, clock.listeners.size());
    }

    // a proxy's subscription: the container is the export's own, and FindConnectionPoint
    // goes over loopback to the server, which makes the point; its answer stops at the
    // emptied IID_ICONNECTION_POINT
    @Test(timeout = 20000)
    public void aProxysSubscriptionFindsThePointOfItsInterface() throws Exception
    {
        String text = "12345678-9abc-4def-8123-456789abcdef";
        // The Uuid is read back from its byte form so it names the same interface as the text
        // passed to addListener.
        Uuid outgoing = new Uuid(reader(Uuid.bytesOf(text)));
        InterfaceDesc.registry.put(outgoing, new InterfaceDesc(outgoing, TickListenerProxy.class, null, 3, new MemberDesc[0]));
        Clock clock = new Clock();
        // Exporting the source through Dispatch gives it its own export, found by IPID.
        Dispatch source = new Dispatch(clock, null);
        ComProxyHandle handle = ExportTable.lookupIpid(source.getObjRef().ipid);

        // the exporter's endpoint and a bound connection to it, where the OXID resolution
        // and the BIND would stop at hidden strings (README)
        InstanceInfo bindings = ReplyDispatcher.getBindings();
        ObjectResolver.getInstance(bindings, null).getOrCreateEntry(ExportTable.getStartTime()).rebind(ExportTable.getMachineId(), bindings);
        RpcConnection connection = new RpcConnection(bindings.getKey(), "127.0.0.1", ConnectionHandlerImpl.getLocalPort(), null);
        connection.bind(ComConstants.IID_ICONNECTION_POINT_CONTAINER, RpcConnectionTest.bindPdu(new Uuid(), 1L), 1L);
        RpcConnection.release(connection);

        // the server sends no reply for that stop, so the subscriber waits on
        Thread subscriber = new Thread() {
            public void run() {
                try {
                    source.addListener(text, (TickListener) n -> {});
                } catch (IOException e) {
                }
            }
        };
        // Daemon, since the subscriber never returns and must not keep the JVM alive.
        subscriber.setDaemon(true);
        subscriber.start();
        // Polls until the server has made the point; the test timeout bounds the wait.
        while (handle.connectionPoints.get(outgoing) == null)
            Thread.sleep(20);
    }

    // the point answers the Advise once the export table has reclaimed the sink's export
    // (as its sweep of idle exports does): there is no proxy to tie to the source
    @Test
    public void anAdviseWhoseSinkIsNoLongerExportedFails() throws Exception
    {
        // The stub call drops every reference the sink's export holds before Advise can tie the
        // proxy to the source.
        ConnectionPoint point = new ConnectionPoint(new StdObjRef(0L, 0L, null, new Uuid()) {
            void call(Rpc rpc, Uuid iid, AuthInfo auth) {
                ComProxyHandle sink = ExportTable.lookupIpid(((Advise) rpc).getObjRef().ipid);
                sink.releaseRefs(sink.refCount);
            }
        });
        try {
            // advise must throw IOException; returning normally fails the test.
            point.advise(new Object(), null, null);
            fail();
        } catch (IOException e) {
        }
    }
}
