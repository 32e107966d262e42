/*
 * Builds DCOM request stubs by hand. StubCall sends prewritten stub bytes through the package's
 * Rpc framing and returns a reader positioned at the reply's stub data. All calls share one lazily
 * bound loopback connection. The tests export a Calculator, resolve add by name and invoke it
 * through IDispatch, check how by-reference arguments are restored, and release remote references
 * until the export disappears.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import org.junit.Test;

/**
 * Exported Java objects answering DCOM calls over loopback, made by this
 * package's client Rpcs on a connection to the server that exporting starts,
 * and the IRemUnknown reference counts that keep them exported.
 */
public class ExportTableTest
{
    /**
     * The exported object, whose add method is reached by name through IDispatch.
     */
    public static class Calculator
    {
        public int add(int a, int b) {return a + b;}
    }

    private static PacketWriter writer()
    {
        // Every stub in this file is written with alignment enabled.
        PacketWriter out = new PacketWriter(true, null);
        out.setAlignmentEnabled(true);
        return out;
    }

    // a call whose stub data the test writes and reads, the rest done by Rpc
    static class StubCall extends Rpc
    {
        private int opnum;
        private byte[] stub;
        /**
         * Set by readBody to the reply's reader, left just past the response header.
         */
        PacketReader reply;

        StubCall(int opnum, PacketWriter stub)
        {
            this.opnum = opnum;
            this.stub = stub.toByteArray();
            setVersion(5, 7);
        }

        int getOpnum() {return opnum;}
        String getMethodName() {return "stub";}

        void writeBody(PacketWriter packet) throws IOException
        {
            // The header comes first, followed by the caller's stub bytes unchanged.
            writeHeader(packet);
            packet.writeBytes(stub, 0, stub.length, null);
        }

        void readBody(PacketReader packet) throws IOException
        {
            readResponseHeader(packet);
            reply = packet;
        }
    }

    /**
     * Created on first use and kept for every call in this class; the synchronized getter makes
     * sure it is created only once.
     */
    private static RpcConnection connection;
    /**
     * A random IID, used both to bind the connection and as each call's interface id.
     */
    private static Uuid iid = new Uuid();

    // a connection to the server that exporting started, bound with a written BIND
    // (the transfer syntax and the interface ids are hidden)
    private static synchronized RpcConnection connection() throws Exception
    {
        if (connection == null) {
            connection = new RpcConnection("k", "127.0.0.1", ConnectionHandlerImpl.getLocalPort(), null);
            connection.bind(iid, RpcConnectionTest.bindPdu(iid, 1L), 1L);
        }
        connection.inUse = true;
        return connection;
    }

    private static void call(Rpc rpc, Uuid ipid) throws Exception
    {
        // Every call goes to the given IPID over the shared connection with the class's IID.
        rpc.call(connection(), ipid, 0, iid);
    }

    private static PacketReader call(Uuid ipid, int opnum, PacketWriter body) throws Exception
    {
        // The reply reader comes back positioned at the stub data after the response header.
        StubCall rpc = new StubCall(opnum, body);
        call(rpc, ipid);
        return rpc.reply;
    }

    /**
     * Stub data for a GetIDsOfNames request naming one member; the reply carries that member's
     * dispatch id.
     */
    private static PacketWriter getIdsOfNames(String name) throws Exception
    {
        PacketWriter out = writer();
        out.writeUuid(new Uuid(), null);
        out.writeUnsignedInt(1L, null, null);
        for (int i = 0; i < 4; i++)
            out.writeUnsignedInt(i == 0 ? 1L : 0x20000L, null, null);
        out.writeConformantString(name, null);
        out.writeUnsignedInt(1L, null, null);
        out.writeUnsignedInt(0L, null, null);
        return out;
    }

    // IDispatch::Invoke as a method, arguments in their order
    private static PacketWriter invoke(int dispId, Object[] args) throws Exception
    {
        PacketWriter out = writer();
        out.writeInt(dispId, null, null);
        out.writeUuid(new Uuid(), null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(1L, null, null);
        out.writeUnsignedInt(0x20000L, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(args.length, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(args.length, null, null);
        for (int i = 0; i < args.length; i++)
            out.writeUnsignedInt(0x20004L + i, null, null);
        // Arguments are written last to first, as IDispatch::Invoke orders its argument array: for
        // {2, 3}, the 3 is written first.
        for (int i = args.length - 1; i >= 0; i--)
            new Variant(null, Variant.VT_VARIANT, args[i]).write(out);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
        out.writeUnsignedInt(0L, null, null);
        return out;
    }

    // the result VARIANT and EXCEPINFO code of an Invoke reply
    private static Object[] invokeResult(PacketReader in) throws Exception
    {
        // Skips the leading words, reads the result VARIANT, then skips the fields before the
        // final word of the reply.
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        Variant result = new Variant(null);
        result.read(in);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readShort(null, null);
        in.readShort(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        return new Object[] {result.getVARIANT(), Long.valueOf(in.readUnsignedInt(null, null))};
    }

    @Test(timeout = 20000)
    public void exportedObjectAnswersIDispatchCalls() throws Exception
    {
        Calculator calculator = new Calculator();
        StdObjRef ref = ExportTable.marshal(calculator, null, null);
        assertSame(calculator, ExportTable.resolveObject(ref));

        // On IDispatch, opnum 5 is GetIDsOfNames and opnum 6 is Invoke.
        PacketReader reply = call(ref.ipid, 5, getIdsOfNames("add"));
        reply.readUnsignedInt(null, null);
        int dispId = (int) reply.readUnsignedInt(null, null);
        // A zero status ends a successful lookup.
        assertEquals(0L, reply.readUnsignedInt(null, null));

        // add(2, 3) returns 5 with a zero code.
        Object[] result = invokeResult(call(ref.ipid, 6, invoke(dispId, new Object[] {Integer.valueOf(2), Integer.valueOf(3)})));
        assertEquals(Integer.valueOf(5), result[0]);
        assertEquals(0L, result[1]);
        // an unknown member comes back as the EXCEPINFO's DISP_E_MEMBERNOTFOUND
        result = invokeResult(call(ref.ipid, 6, invoke(99, new Object[0])));
        assertEquals(0x80020003L, result[1]);
    }

    // Invoke (a method) puts its one by-reference argument back in its own slot
    @Test
    public void byRefArgumentReturnsToItsSlot()
    {
        Variant first = new Variant("a"), second = new Variant("b");
        Variant[] params = {first, second};
        // Only slot 1 is listed as by-reference, so it keeps its Variant while slot 0 is cleared
        // to null.
        new ComProxyHandle(new Calculator(), null).restoreVariants(params, new int[] {1}, 1L);
        assertSame(second, params[1]);
        assertNull(params[0]);
    }

    @Test(timeout = 20000)
    public void remoteReferencesKeepTheExportUntilReleased() throws Exception
    {
        Calculator calculator = new Calculator();
        StdObjRef ref = ExportTable.marshal(calculator, null, null);
        ComProxyHandle handle = ExportTable.lookupIpid(ref.ipid);
        assertSame(handle, ExportTable.getProxy(calculator));
        // The export starts with as many references as the object reference hands out publicly.
        assertEquals(ref.getCPublicRefs(), handle.refCount);
        // Releases are sent to the machine id, which serves as the IPID of the remote IUnknown.
        Uuid remUnknown = ExportTable.getMachineId();

        // Releasing all but one reference leaves the export in place; with five public references,
        // this releases four.
        RemReleaseRequest release = new RemReleaseRequest(ref.ipid, ref.getCPublicRefs() - 1);
        release.setVersion(5, 7);
        call(release, remUnknown);
        assertSame(handle, ExportTable.lookupIpid(ref.ipid));
        release = new RemReleaseRequest(ref.ipid, 1);
        release.setVersion(5, 7);
        call(release, remUnknown);
        // The last release drops the count to zero and removes the export from every lookup.
        assertNull(ExportTable.lookupIpid(ref.ipid));
        assertNull(ExportTable.getProxy(calculator));
        assertNull(ExportTable.resolveObject(ref));
    }
}
