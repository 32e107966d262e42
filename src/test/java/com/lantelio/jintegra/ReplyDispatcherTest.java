package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.Vector;
import org.junit.Test;

public class ReplyDispatcherTest
{
    // Job B: the OXID resolver that the server side starts, called by this package's
    // client Rpcs over a loopback connection (bound with a written BIND: the
    // transfer syntax and the resolver's interface id are hidden)
    @Test(timeout = 20000)
    public void oxidResolverAnswersOverLoopback() throws Exception
    {
        ReplyDispatcher dispatcher = ReplyDispatcher.instance; // starts the server side
        RpcConnection connection = new RpcConnection("k", "127.0.0.1", ConnectionHandlerImpl.getLocalPort(), null);
        Uuid iid = new Uuid();
        connection.bind(iid, RpcConnectionTest.bindPdu(iid, 1L), 1L);
        Uuid other = new Uuid();
        connection.bind(other, RpcConnectionTest.bindPdu(14, other, 2L), 2L);
        assertEquals(1, connection.getContextId(other));

        // 1000 OIDs: the request goes in two fragments that the server joins
        Vector add = new Vector();
        for (long oid = 1; oid <= 1000; oid++)
            add.addElement(new Long(oid));
        RemRefCounts complexPing = new RemRefCounts(add, new Vector(), 0L, 0);
        connection.inUse = true;
        complexPing.call(connection, null, 0, iid);
        assertNotEquals(0L, complexPing.getSequence());

        connection.inUse = true;
        new SimplePingRequest(complexPing.getSequence()).call(connection, null, 0, iid);

        // the reply comes, but its string bindings lack their hidden terminators (README)
        ResolveOxidRequest resolve = new ResolveOxidRequest(ReplyDispatcher.localOxid);
        connection.inUse = true;
        try {
            resolve.call(connection, null, 0, iid);
            fail();
        } catch (EOFException e) {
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

    // Job A: activation on a host; its resolver address's port is hidden
    @Test(timeout = 20000)
    public void activationStopsAtTheHiddenResolverPort() throws Exception
    {
        try {
            ObjectResolver.getInstanceForHost("127.0.0.1").resolveOxid(new Uuid(), new Uuid(), null);
            fail();
        } catch (StringIndexOutOfBoundsException e) {
        }
    }
}
