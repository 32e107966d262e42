package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/**
 * Exported Java objects answering DCOM requests on their IPIDs, and the
 * IRemUnknown reference counts that keep them exported.
 */
public class ExportTableTest
{
    public static class Calculator
    {
        public int add(int a, int b) {return a + b;}
    }

    private static PacketWriter writer()
    {
        PacketWriter out = new PacketWriter(true, null);
        out.setAlignmentEnabled(true);
        return out;
    }

    private static PacketReader reader(PacketWriter out)
    {
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.toByteArray()), null);
        in.setAlignmentEnabled(true);
        return in;
    }

    // a request's stub data handed to the export as RequestHandler does (the bind that would carry
    // it stops at its emptied transfer syntax); returns the reply's stub data
    private static PacketReader call(Uuid ipid, int opnum, PacketWriter body) throws Exception
    {
        PacketWriter reply = writer();
        assertNull(ExportTable.lookupIpid(ipid).dispatchToIpid(reader(body), reply, ipid, opnum));
        return reader(reply);
    }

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

    @Test
    public void exportedObjectAnswersIDispatchCalls() throws Exception
    {
        Calculator calculator = new Calculator();
        StdObjRef ref = ExportTable.marshal(calculator, null, null);
        assertSame(calculator, ExportTable.resolveObject(ref));

        PacketReader reply = call(ref.ipid, 5, getIdsOfNames("add"));
        reply.readUnsignedInt(null, null);
        int dispId = (int) reply.readUnsignedInt(null, null);
        assertEquals(0L, reply.readUnsignedInt(null, null));

        Object[] result = invokeResult(call(ref.ipid, 6, invoke(dispId, new Object[] {Integer.valueOf(2), Integer.valueOf(3)})));
        assertEquals(Integer.valueOf(5), result[0]);
        assertEquals(0L, result[1]);
        // an unknown member comes back as the EXCEPINFO's DISP_E_MEMBERNOTFOUND
        result = invokeResult(call(ref.ipid, 6, invoke(99, new Object[0])));
        assertEquals(0x80020003L, result[1]);
    }

    // IRemUnknown::RemAddRef and RemRelease: one REMINTERFACEREF
    private static PacketWriter remInterfaceRef(Uuid ipid, int refs) throws Exception
    {
        PacketWriter out = writer();
        out.writeUnsignedShort(1, null, null);
        out.writeUnsignedInt(1L, null, null);
        out.writeUuid(ipid, null);
        out.writeUnsignedInt(refs, null, null);
        out.writeUnsignedInt(0L, null, null);
        return out;
    }

    @Test
    public void remoteReferencesKeepTheExportUntilReleased() throws Exception
    {
        Calculator calculator = new Calculator();
        StdObjRef ref = ExportTable.marshal(calculator, null, null);
        ComProxyHandle handle = ExportTable.lookupIpid(ref.ipid);
        assertSame(handle, ExportTable.getProxy(calculator));
        assertEquals(ref.getCPublicRefs(), handle.refCount);
        ReplyDispatcher.oxidRegistry.handleRemAddRef(reader(remInterfaceRef(ref.ipid, 2)), writer());
        assertEquals(ref.getCPublicRefs() + 2, handle.refCount);
        ReplyDispatcher.oxidRegistry.handleRemRelease(reader(remInterfaceRef(ref.ipid, ref.getCPublicRefs() + 2)), writer());
        assertNull(ExportTable.lookupIpid(ref.ipid));
        assertNull(ExportTable.getProxy(calculator));
        assertNull(ExportTable.resolveObject(ref));
    }
}
