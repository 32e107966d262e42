package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles IOXIDResolver requests: resolving OXIDs and maintaining ping sets.
 */
final class ReplyDispatcher {
    private static final Uuid fixedUuid = new Uuid(decode(""));
    static final long localOxid = 7021788454466775370L;
    int sequence = 117669;
    /**
     * Object sets keyed on their set id.
     */
    private static Hashtable objectSets;
    private static Hashtable clientSets;
    /**
     * Local string and security bindings.
     */
    private static InstanceInfo bindings;
    static Uuid localIpid;
    static ExportTable oxidRegistry;
    static boolean disposed = false;
    static boolean running = false;
    /**
     * The single instance of ReplyDispatcher.
     */
    static ReplyDispatcher instance = new ReplyDispatcher();
    static {
        ConnectionHandlerImpl.init(-1);

        bindings = new InstanceInfo();

        String[] sb = ConnectionHandlerImpl.getStringBindings();
        for (int i = 0; i < sb.length; i++)
            bindings.addStringBinding(InstanceInfo.TAG_NETWORK_ADDRESS, sb[i]);
        bindings.addSecurityBinding(InstanceInfo.AUTHN_SERVICE_WINNT, 65535, "");
        bindings.addSecurityBinding(0, 0, "");

        oxidRegistry = new ExportTable(bindings);

        objectSets = new Hashtable();

        localIpid = new Uuid();

        clientSets = new Hashtable();
    }

    static InstanceInfo getBindings() {
        return bindings;
    }

    /**
     * Handles a request by its operation number and sends the reply, or the
     * status of an <code>RpcStatusException</code> raised while handling it.
     * 
     * @param ch
     *            the connection the reply is sent on
     * @param in
     *            the request
     * @param opnum
     *            the operation number
     * @param callId
     *            passed on with the reply
     * @param contextId
     *            passed on with the reply
     * @param stream
     *            given to the reply writer
     */
    void handleRequest(ConnectionHandler2 ch, PacketReader in, int opnum, long callId, int contextId, Uuid ipid,
            Uuid activityId, int authLength, PrintStream stream) {
        try {
            PacketWriter out = new PacketWriter(true, stream);
            out.setAligned(true);
            switch (opnum) {

            case 0: {
                handleResolveOxid(in, out, false);
            }
                break;

            case 1: {
                handleSetPing(in, out);
            }
                break;

            case 2: {
                handleSetUpdate(in, out);
            }
                break;

            case 3: {
                Log.log(2, decode(""));
                in.begin(decode(""));
                in.end();

                out.begin(decode(""));
                out.writeLongAsInt(0L, decode(""), decode(""));

                out.end();
            }
                break;

            case 4: {
                handleResolveOxid(in, out, true);
            }
                break;

            default: {
                Log.log(3, Messages.translate(Messages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
                throw new RpcStatusException(1745L);
            }
            }
            ch.sendFragmented(out, callId, contextId, 0L);
        } catch (RpcStatusException e) {
            ch.sendReply(e, callId, contextId);
        } catch (IOException e) {
        }
    }

    /**
     * Prints the number of object sets and of client sets.
     * @param stream to output to
     */
    static void dumpStatistics(PrintStream stream) {
        stream.println(decode("") + objectSets.size());
        stream.println(decode("") + clientSets.size());
    }

    /**
     * Handles a setPing request.
     * 
     * @param in the request
     * @param out the reply
     * @throws IOException
     */
    private void handleSetPing(PacketReader in, PacketWriter out) throws IOException {
        in.begin(decode(""));
        long setId = in.readAlignedLong(decode(""), decode(""));
        in.end();
        Log.log(2, decode("") + setId);
        Vector set = (Vector) objectSets.get(new Long(setId));
        out.begin(decode(""));
        if (set == null) {
            Log.log(1, Messages.translate(Messages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decode(""), Long.toString(setId)));
            out.writeLongAsInt(1L, decode(""), decode(""));
            out.end();
            return;
        }
        touchSetEntries(setId, set);
        out.writeLongAsInt(0L, decode(""), decode(""));
        out.end();
    }

    /**
     * Touches every known object in a given set.
     * 
     * @param set an object set
     */
    private void touchSetEntries(long setId, Vector set) {
        for (Enumeration e = set.elements(); e.hasMoreElements();) {
            Long oid = (Long) e.nextElement();
            ComProxyHandle proxy = ExportTable.lookupOid(oid);
            if (proxy != null) {
                Log.log(3, decode("") + oid + decode("") + proxy + "");
                proxy.touch();
            }
        }
    }

    /**
     * Handles a setUpdate request.
     * 
     * @param in the request
     * @param out the reply
     * @throws IOException
     */
    private synchronized void handleSetUpdate(PacketReader in, PacketWriter out) throws IOException {
        RemRefCounts changes = new RemRefCounts();
        changes.readRefLists(in);
        long setId = changes.getSetId();
        Log.log(2, decode("") + setId);
        Vector set = null;
        if (setId == 0L) {
            setId = System.currentTimeMillis();
            while (objectSets.containsKey(new Long(setId)))
                setId++;
            set = new Vector();
            Log.log(2, decode("") + setId);
            objectSets.put(new Long(setId), set);
        } else {
            set = (Vector) objectSets.get(new Long(setId));
            if (set == null) {
                Log.log(1, Messages.translate(Messages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decode(""),
                        Long.toString(setId)));
                set = new Vector();
                Log.log(2, decode("") + setId);
                objectSets.put(new Long(setId), set);
            }
        }
        Vector adds = changes.getAdd();
        Vector removes = changes.getDel();
        for (Enumeration e = adds.elements(); e.hasMoreElements();) {
            Object oid = e.nextElement();
            Log.log(3, decode("") + oid + decode("") + setId);
            set.addElement(oid);
        }
        touchSetEntries(setId, set);
        for (Enumeration e = removes.elements(); e.hasMoreElements();) {
            Object oid = e.nextElement();
            Log.log(3, decode("") + oid + decode("") + setId);
            set.removeElement(oid);
        }
        changes.setSetId(setId);
        changes.writeRelease(out, 0L);
    }

    /**
     * Handles a resolveOxid or resolveOxid2 request.
     * 
     * @param in the request
     * @param out the reply
     * @param twoVersion true if resolveOxid2 request
     */
    private void handleResolveOxid(PacketReader in, PacketWriter out, boolean twoVersion) throws IOException {
        String version = decode("") + (twoVersion ? "" : "") + decode("");
        in.begin(version + decode(""));
        long oxid = in.readAlignedLong(decode(""), decode(""));
        int protseqs = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        for (int i = 0; i < protseqs; i++) {
            in.readUnsignedShort(decode(""), decode("") + i + "");
        }
        in.end();
        out.begin(version + decode(""));
        long status = 0;

        long startTime = ExportTable.getStartTime();
        int audTime = oxid < startTime ? -1 : oxid == startTime ? 0 : 1;
        // an OXID other than the start time or the local one is logged as unknown
        if (audTime != 0 && oxid != localOxid) {
            Log.log(1, Messages.translate(Messages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, version, Long.toHexString(oxid)));
        }
        Log.log(2, version + decode("") + oxid);
        InstanceInfo bindings = ExportTable.getHost();
        Log.log(3, version + decode("") + bindings);
        out.writeLongAsInt(out.nextReferentId(), decode(""), decode(""));
        out.writeLongAsInt(bindings.getEncodedLength() - 2, decode(""), decode(""));
        bindings.writeTo(out);
        out.writeUuid(ExportTable.getMachineId(), decode(""));
        out.writeLongAsInt(1, decode(""), decode(""));
        if (twoVersion) {
            out.begin(decode(""));
            out.writeWord(5, decode(""), decode(""));
            out.writeWord(2, decode(""), decode(""));
            out.end();
        }
        out.writeLongAsInt(status, decode(""), decode(""));
        out.end();
    }

    private static java.lang.String decode(java.lang.String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for(int j = 0; j < i; j++)
        {
            int k;
            switch(j % 5)
            {
            default:
                k = 67;
                break;

            case 0: // '\0'
                k = 16;
                break;

            case 1: // '\001'
                k = 31;
                break;

            case 2: // '\002'
                k = 6;
                break;

            case 3: // '\003'
                k = 114;
                break;
            }
            int i1 = j;
            ac[i1] = (char)(ac[i1] ^ k);
        }

        return new java.lang.String(ac);
    }
}
