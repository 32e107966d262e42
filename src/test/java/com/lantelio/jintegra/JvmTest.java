/*
 * Checks that the current JVM object is registered in the export table under both the activator
 * IPID and its own object id. It also checks that a standard OBJREF, written with the local OXID
 * and that object id, reads back field by field. A second test captures what GetJvmMoniker.main
 * prints when it gets a single argument, and restores System.out afterwards.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class JvmTest
{
    @Test
    public void theJvmIsExportedWhereItsMonikerPoints() throws Exception
    {
        // Called for its side effects only; its return value is unused.
        Dispatch.getExecutor();
        Object jvm = Jvm.current();
        // assertSame checks identity, so both lookups must hand back the very instance
        // Jvm.current() returned, not an equal copy.
        assertSame(jvm, ExportTable.lookupIpid(ComConstants.ACTIVATOR_IPID).target);
        assertSame(jvm, ExportTable.lookupOid(Long.valueOf(Jvm.objectId)).target);

        // the OBJREF that GetJvmMoniker writes, with UUIDs that can be written (its own are emptied)
        Uuid iid = new Uuid();
        Uuid ipid = new Uuid();
        PacketWriter out = new PacketWriter(true, null);
        StdObjRef.writeObjRef(out, iid, StdObjRef.SORF_NOPING, 0L, ReplyDispatcher.localOxid, Jvm.objectId, ipid, new InstanceInfo());
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.toByteArray()), null);
        in.setAlignmentEnabled(true);
        assertEquals(StdObjRef.SIGNATURE, in.readUnsignedInt(null, null));
        assertEquals(StdObjRef.OBJREF_STANDARD, in.readUnsignedInt(null, null));
        assertEquals(iid, in.readUuid(null, null));
        // The StdObjRef constructor carries on from where the three header reads above stopped, so
        // those reads must come first and in this order: signature, flavour, IID.
        StdObjRef std = new StdObjRef(in);
        assertEquals(ReplyDispatcher.localOxid, std.oxid);
        assertEquals(Jvm.objectId, std.oid);
        assertEquals(ipid, std.ipid);
    }

    // GetJvmMoniker with a wrong number of arguments prints its (emptied) usage line and
    // returns, before the moniker's OBJREF and the System.exit at its end
    @Test
    public void getJvmMonikerWithoutAPortPrintsItsUsageLine() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the byte buffer at once, so the captured text is
        // complete when main returns.
        System.setOut(new PrintStream(printed, true));
        try {
            GetJvmMoniker.main(new String[] {"127.0.0.1"});
        } finally {
            System.setOut(stdout);
        }
        // println appends the platform line separator, so the expected text is the message
        // followed by that separator.
        assertEquals(Messages.HOST_NAME_AND_PORT_NUMBER_MISSING + System.lineSeparator(), printed.toString());
    }
}
