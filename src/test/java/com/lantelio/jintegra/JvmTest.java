package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class JvmTest
{
    @Test
    public void theJvmIsExportedWhereItsMonikerPoints() throws Exception
    {
        Dispatch.getExecutor();
        Object jvm = Jvm.current();
        assertSame(jvm, ExportTable.lookupIpid(ComConstants.ACTIVATOR_IPID).target);
        assertSame(jvm, ExportTable.lookupOid(Long.valueOf(Jvm.objectId)).target);

        // the OBJREF that GetJvmMoniker writes, with UUIDs that can be written (its own are emptied)
        Uuid iid = new Uuid();
        Uuid ipid = new Uuid();
        PacketWriter out = new PacketWriter(true, null);
        StdObjRef.writeObjRef(out, iid, 4096L, 0L, ReplyDispatcher.localOxid, Jvm.objectId, ipid, new InstanceInfo());
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.toByteArray()), null);
        in.setAlignmentEnabled(true);
        assertEquals(StdObjRef.SIGNATURE, in.readUnsignedInt(null, null));
        assertEquals(StdObjRef.OBJREF_STANDARD, in.readUnsignedInt(null, null));
        assertEquals(iid, in.readUuid(null, null));
        StdObjRef std = new StdObjRef(in);
        assertEquals(ReplyDispatcher.localOxid, std.oxid);
        assertEquals(Jvm.objectId, std.oid);
        assertEquals(ipid, std.ipid);
    }

    @Test
    public void aNativeHostWaitingForAProgIdWakesWhenTheJvmIsRegistered() throws Exception
    {
        Thread host = new Thread() {
            public void run()
            {
                NativeInitInproc.awaitJvm("jvm.test");
            }
        };
        host.start();
        Thread.sleep(100);
        Jvm.register("jvm.test");
        host.join(5000);
        assertFalse(host.isAlive());
        assertSame(Jvm.current(), Jvm.lookup("jvm.test"));
    }
}
