/*
 * Keeps the process-wide registries of exported objects: two tables find a ComProxyHandle by OID
 * or by IPID, and objectTable maps each exported Java object to its handle. marshal turns a local
 * or remote object into a StdObjRef; it reuses an existing export or creates one through
 * createExport, which consults an optional one-shot export checker. The three request handlers
 * read an IPID-addressed request from a PacketReader, find the handle, and write a matching reply
 * to the PacketWriter. All state is static and set up in the static initializer, so every instance
 * shares it. updateTimestamps and releaseIdleProxies walk objectTable to age the exports.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The table of exported IPids and OIDs.
 */
class ExportTable
    {

    /**
     * Keys are boxed Long OIDs, so lookupOid only matches when the caller passes a Long and not,
     * for example, an Integer.
     */
    private static Hashtable entriesByOid;
    /**
     * Keyed by Uuid; the query-interface, add-ref and release handlers resolve their target
     * handles through this table.
     */
    private static Hashtable entriesByIpid;
    /**
     * Generated once at class load and shared by every instance; it also appears in the add-ref
     * log line.
     */
    private static Uuid	     machineId;
    /**
     * Wall-clock milliseconds taken when the class is initialised, not when an instance is
     * constructed.
     */
    private static long	     startTime;
    private int generation;

    private static volatile int nextId;

    /**
     * Fetched from Dispatch during static initialisation; createExport asks it for the current
     * thread context.
     */
    private static Executor    executor;
    private static boolean     licensed = false;
    /**
     * Null means no check, so every object may be exported.
     */
    private static ObjectExportChecker exportChecker = null;

    /**
     * Static although the constructor assigns it, so the most recently constructed ExportTable
     * decides the value getHost returns.
     */
    private static InstanceInfo host;
    /**
     * Also serves as the lock that marshal, createExport and handleRemRelease share, so a
     * lookup-or-create cannot interleave with a release.
     */
    static JHashtable objectTable;

    static String describeCounts()
        {
        return decode("") + entriesByOid.size() + decode("") + entriesByIpid.size();
        }

    /**
     * Sets the licensed flag when the class name starts with a fixed prefix and throws
     * LicenseException otherwise; it is synchronized on the class so the flag write happens under
     * the class lock.
     */
    protected static synchronized void checkLicense(Class c)
        {
        String name = c.getName();

        if (name.startsWith(decode("")))
            {
            licensed = true;
            }
        else
            {
            throw new LicenseException(decode(""));
            }
        }

    static void dumpCounts(PrintStream out)
        {
        out.println(decode("") + entriesByOid.size());
        out.println(decode("") + entriesByIpid.size());
        }

    /**
     * Installs the checker once. If the first call passed null, the field stays null and a later
     * call still succeeds.
     */
    static synchronized void setExportChecker(ObjectExportChecker checker)
        throws SecurityException
        {
        if (exportChecker != null)
            {
            throw new SecurityException(Messages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
            }

        exportChecker = checker;
        }

    static void logTables()
        {
        Log.log(3, decode("") + entriesByOid);
        Log.log(3, decode("") + entriesByIpid);
        }

    /**
     * Returns null for a null reference instead of dereferencing it.
     */
    static Object resolveObject(StdObjRef objref)
        {
        return objref == null
               ? null
               : objref.getLocalObject();
        }

    static long getStartTime()
        {
        return startTime;
        }

    /**
     * Hashtable.put replaces any handle already registered for the same IPID.
     */
    static void registerIpid(Uuid ipid, ComProxyHandle handle)
        {
        entriesByIpid.put(ipid, handle);
        }

    /**
     * The OID is boxed to a Long here, so entries are only found through lookupOid with a Long.
     */
    static void registerOid(long oid, ComProxyHandle handle)
        {
        entriesByOid.put(new Long(oid), handle);
        }

    static void unregisterIpid(Uuid ipid)
        {
        entriesByIpid.remove(ipid);
        }

    static void unregisterOid(long oid)
        {
        entriesByOid.remove(new Long(oid));
        }

    static Uuid getMachineId()
        {
        return machineId;
        }

    static ComProxyHandle lookupIpid(Uuid ipid)
        {
        return (ComProxyHandle)entriesByIpid.get(ipid);
        }

    static ComProxyHandle lookupOid(Long oid)
        {
        return (ComProxyHandle)entriesByOid.get(oid);
        }

    /**
     * Runs before any static member is used, so the tables, machine id, start time, executor and
     * objectTable all exist before the first request arrives.
     */
    static
        {
        entriesByOid   = new Hashtable();
        entriesByIpid  = new Hashtable();
        machineId      = new Uuid();
        startTime      = System.currentTimeMillis();
        executor = Dispatch.getExecutor();
        objectTable = new JHashtable();
        }

    static InstanceInfo getHost()
        {
        return host;
        }

    /**
     * Assigns the shared static host, so each new instance overwrites the value set by the
     * previous one.
     */
    ExportTable(InstanceInfo host)
        {
        this.host = host;

        Log.log(2, decode("") + host + decode("") + startTime);
        }

    /**
     * Creates a fresh aligned writer for the reply and passes it, together with the still-unread
     * request reader and all call metadata, to RequestHandler.dispatch, which decides how and
     * where the call runs.
     */
    void scheduleCall(ConnectionHandler2 connection,
                      PacketReader       reader,
                      int                opnum,
                      long               callId,
                      int                contextId,
                      Uuid               ipid,
                      Uuid               activityId,
                      int                authLength,
                      CallerCredentials  creds,
                      PrintStream        traceInfo)
        {
        PacketWriter writer = new PacketWriter(true, traceInfo);
        writer.setAlignmentEnabled(true);
        RequestHandler.dispatch(new RequestHandler(this, connection, reader,
                                                   writer, opnum, callId, contextId, ipid, activityId,
                                                   authLength, creds));
        }

    /**
     * Request layout: an IPID, a skipped unsigned int, a count read as an unsigned short, another
     * skipped unsigned int, then count interface UUIDs. For example, a count of 2 reads two UUIDs
     * into iids.
     */
    void handleRemQueryInterface(PacketReader reader,
                                 PacketWriter writer)
        throws IOException
        {
        int i;

        reader.beginStruct(decode(""));

        Uuid ipid  = reader.readUuid(decode(""), decode(""));
        /**/     reader.readUnsignedInt(decode(""), decode(""));
        int count = reader.readUnsignedShort(decode(""), decode(""));
        if (count < 0)
            throw new IOException("invalid array size " + count);

        /**/     reader.readUnsignedInt(decode(""), decode(""));
        Vector iidList = new Vector();
        for (i = 0; i < count; i++)
            iidList.addElement(reader.readUuid(decode(""), decode("") + i + ""));
        // Copies the Vector into an array so that later steps can index the IIDs by position.
        Uuid [] iids = new Uuid[iidList.size()];
        iidList.copyInto(iids);

        /**/     reader.endStruct();

        // Opens two nested reply structs; both return paths close both of them.
        writer.beginStruct(decode(""));
        writer.beginStruct(decode(""));

        ComProxyHandle handle = lookupIpid(ipid);
        if (handle != null)
            {
            Log.log(2, decode("") + handle);

            // Writes a referent id that stands for the non-null array pointer, followed by the
            // element count, which must equal the number of entries written below.
            writer.writeLongAsInt(writer.nextReferentId(), decode(""), decode(""));
            writer.writeLongAsInt(count, decode(""), decode(""));

            boolean allFound  = true;
            boolean noneFound = true;

            for (i = 0; i < count; i++)
                {
                // Each IID produces exactly one entry, so the reply array stays the same length as
                // the request.
                StdObjRef objref = handle.getRefForIid(iids[i]);

                if (objref == null)
                    {
                    Object[] params = new Object[] { ipid, handle, iids[i] };
                    Log.log(1, Messages.translate(Messages.IREM_UNKNOWN_IID_NOT_SUPPORTED, params));

                    // A missing interface gets an E_NOINTERFACE entry. Zeroed fields and the null
                    // UUID are written where an object reference would otherwise go.
                    writer.writeLongAsInt(0x80004002L, decode(""), decode(""));

                    writer.writePadding(8);
                    writer.writeLongAsInt(0x0L, decode(""), decode(""));
                    writer.writeLongAsInt(0x0L, decode(""), decode(""));
                    writer.writeAlignedLongField(0x0L, decode(""), decode(""));
                    writer.writeAlignedLongField(0x0L, decode(""), decode(""));
                    writer.writeUuid(ComConstants.NULL_UUID, decode(""));

                    allFound = false;
                    }
                else
                    {
                    Log.log(3, decode("") + objref);
                    // A found interface gets a zero status and a referent id, then the serialised
                    // object reference.
                    writer.writeLongAsInt(0x0L, decode(""), decode(""));
                    writer.writeLongAsInt(writer.nextReferentId(), decode(""), decode(""));
                    objref.writeStdObjRef(writer);

                    noneFound = false;
                    }
                }

            // final status: S_OK if every iid was found, E_NOINTERFACE if none was, else S_FALSE
            long status = 1;
            if (allFound)
                status = 0;
            else if (noneFound)
                status = 0x80004002L;
            writer.writeLongAsInt(status, decode(""), decode(""));
            writer.endStruct();

            writer.endStruct();
            return;
            }

        // not an ipid
        //
        Log.log(1, Messages.translate(Messages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID, decode(""), ipid));

        // For an unknown IPID the reply is a zero where the array pointer would be, followed by a
        // fixed failure code; both structs are still closed.
        writer.writeLongAsInt(0x0L, decode(""), decode(""));
        writer.writeLongAsInt(0x80010114L, decode(""), decode(""));
        writer.endStruct();

        writer.endStruct();
        return;
        }

    /**
     * Each entry holds an IPID, a public reference count and a skipped unsigned int. The reply is
     * the entry count, one status per entry in request order (0 when the IPID is known, 1 when it
     * is not), and a trailing zero.
     */
    void handleRemAddRef(PacketReader reader,
                         PacketWriter writer)
        throws IOException
        {
        reader.beginStruct(decode(""));

        int cRefs = reader.readUnsignedShort(decode(""), decode(""));
        if (cRefs < 0)
            throw new IOException("invalid array size " + cRefs);
        /**/     reader.readUnsignedInt(decode(""), decode(""));

        Vector status = new Vector();

        Log.log(2, decode("") + cRefs + decode(""));

        for (int i = 0; i < cRefs; i++)
            {
            /**/ reader.beginStruct(decode("") + i + "");

            Uuid ipid = reader.readUuid(decode(""), decode(""));

            long cpub = reader.readUnsignedInt(decode(""), decode(""));

            /**/ reader.readUnsignedInt(decode(""), decode(""));

            ComProxyHandle handle = lookupIpid(ipid);

            if (handle != null)
                {
                Log.log(3, decode("") + cpub + decode("") + machineId + decode("") + handle + "");

                status.addElement(new Long(0x0));

                // The int cast wraps counts above Integer.MAX_VALUE, so 0xFFFFFFFF arrives as -1.
                handle.addRefs((int)cpub);
                }
            else
                {
                Log.log(1, Messages.translate(Messages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                                              decode(""), ipid));

                status.addElement(new Long(1));
                }

            /**/ reader.endStruct();
            }

        reader.endStruct();

        writer.beginStruct(decode(""));

        writer.writeLongAsInt(status.size(), decode(""), decode(""));

        for (int i = 0; i < status.size(); i++)
            {
            writer.writeLongAsInt(((Long)status.elementAt(i)).longValue(), decode(""), decode("") + i + "");
            }

        writer.writeLongAsInt(0L, decode(""), decode(""));

        writer.endStruct();
        }

    /**
     * Reads requests in the same layout as handleRemAddRef. Unlike that method, the reply writes
     * only the per-entry statuses and the trailing zero, with no count in front.
     */
    void handleRemRelease(PacketReader reader,
                          PacketWriter writer)
        throws IOException
        {
        reader.beginStruct(decode(""));

        int cRefs = reader.readUnsignedShort(decode(""), decode(""));
        if (cRefs < 0)
            throw new IOException("invalid array size " + cRefs);
        /**/     reader.readUnsignedInt(decode(""), decode(""));

        Vector status = new Vector();

        Log.log(2, decode("") + cRefs + decode(""));

        for (int i = 0; i < cRefs; i++)
            {
            /**/ reader.beginStruct(decode("") + i + "");

            Uuid ipid = reader.readUuid(decode(""), decode(""));

            long cpub = reader.readUnsignedInt(decode(""), decode(""));

            /**/ reader.readUnsignedInt(decode(""), decode(""));

            ComProxyHandle handle = lookupIpid(ipid);

            if (handle != null)
                {
                Log.log(3, decode("") + cpub + decode("") + ipid + decode("") + handle + "");

                status.addElement(new Long(0x0));
                // Holding the objectTable lock keeps this release from interleaving with marshal's
                // lookup-or-create of the same handle.
                synchronized (objectTable)
                    {
                    // the long overload releases references
                    handle.releaseRefs((long)(int)cpub);
                    }
                }
            else
                {
                Log.log(1, Messages.translate(Messages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                                              decode(""), ipid));

                status.addElement(new Long(1));
                }

            /**/ reader.endStruct();
            }

        reader.endStruct();

        writer.beginStruct(decode(""));

        for (int i = 0; i < status.size(); i++)
            {
            writer.writeLongAsInt(((Long)status.elementAt(i)).longValue(), decode(""), decode("") + i + "");
            }

        writer.writeLongAsInt(0L, decode(""), decode(""));

        writer.endStruct();
        }

    static void unexport(Object object)
        {
        objectTable.remove(object);
        }

    /**
     * In native mode NativeObjectProxy supplies the proxy. Otherwise this is a plain table lookup
     * that returns null when the object was never exported.
     */
    static ObjectProxy getProxy(Object object)
        {
        if (Dispatch.isNativeMode())
            {
            return NativeObjectProxy.proxyFor(object);
            }
        else
            {
            return (ObjectProxy)objectTable.get(object);
            }
        }

    static void registerObject(Object object, ComProxyHandle proxy)
        {
        objectTable.put(object, proxy);
        }

    /**
     * Existing references (RemoteObjRef, Dispatch or StdObjRef) are narrowed to the IID with
     * forInterface. In native mode a thunk pointer is wrapped instead, and a pointer of 0 yields
     * null. Any other object is exported or reused under the objectTable lock.
     */
    static StdObjRef marshal(Object remote, Uuid iid, AuthInfo auth)
        throws IOException
        {
        //!! Detect remote object references
        StdObjRef objref = null;
        if (remote instanceof RemoteObjRef)
            {
            objref = ((RemoteObjRef)remote).getJintegraDispatch().getObjRef();
            }
        else if (remote instanceof Dispatch)
            {
            objref = ((Dispatch)remote).getObjRef();
            }
        else if (remote instanceof StdObjRef)
            {
            objref = (StdObjRef)remote;
            }

        if (objref != null)
            return objref.forInterface(iid, auth);

        if (Dispatch.isNativeMode())
            {
            // A null IID falls back to IDispatch, because the native thunk needs a concrete
            // interface string.
            if (iid == null) iid = ComConstants.IID_IDISPATCH;

            long pointer = NativeObjectProxy.thunkFor(remote, iid.toString());
            return pointer == 0 ? null : new NativeObjRef(iid.toString(), 0, pointer);
            }

        ComProxyHandle handle = null;

        try
            {
            synchronized (objectTable)
                {
                Log.log(3, decode("") + remote);

                // An object that is already exported gets one extra reference; otherwise
                // createExport builds and registers a new handle while this thread still holds the
                // lock.
                if ((handle = (ComProxyHandle)objectTable.get(remote)) == null)
                    {
                    // create the export
                    //
                    handle = createExport(remote);
                    }
                else
                    {
                    handle.addRefs(1);
                    Log.log(3, decode(""));
                    }
                }

            // A null IID asks for the dispatch reference rather than a specific interface.
            if (iid == null)
                return handle.getDispatchRef();

            return handle.getRefForIid(iid);
            }
        finally
            {
            // Releases one reference from whichever handle was obtained, even when getRefForIid or
            // getDispatchRef throws.
            if (handle != null)
                handle.releaseRefs(1L);
            }
        }

    /**
     * Only called from marshal while it holds the objectTable lock, so the check, the creation and
     * the put happen as one step.
     */
    private static ComProxyHandle createExport(Object remote)
        throws RpcStatusException
        {
        ComProxyHandle handle = null;

        // create the export
        //
        if (exportChecker != null && !exportChecker.exportAllowed(remote))
            {
            Log.log(3, decode("") + remote + decode(""));
            // A refused export becomes an RpcStatusException carrying a fixed status, and nothing
            // is added to objectTable.
            throw new RpcStatusException(0x8001011BL);
            }

        // Tags the handle with the executor's thread context, or with the current causality UUID
        // when the executor reports none.
        Object threadContext = executor.getCurrentThreadContext();
        if (threadContext == null)
            threadContext = CausalityTracker.currentUuid();

        handle = new ComProxyHandle(remote, threadContext);
        objectTable.put(remote, handle);

        return handle;
        }

    static void updateTimestamps()
        {
        // The time is taken once, so every handle in the same pass is evaluated against the same
        // instant.
        long now = System.currentTimeMillis();
        Log.log(3, decode(""));

        for (Enumeration e = objectTable.elements(); e.hasMoreElements();)
            {
            ComProxyHandle handle = (ComProxyHandle)e.nextElement();

            // JVM exports are left alone
            Object object = handle.target;
            // Handles whose target is a Jvm are skipped, so their time-to-live is never recomputed
            // here.
            if (!(object instanceof Jvm))
                handle.getTimeToLive(now);
            }
        Log.log(3, decode(""));
        }

    static void releaseIdleProxies()
        {
        long now = System.currentTimeMillis();
        Log.log(3, decode(""));

        // Each proxy is checked while locked on the proxy itself, so its releaseTime cannot change
        // between the test and the release.
        for (Enumeration e = objectTable.elements(); e.hasMoreElements();)
            {
            ObjectProxy proxy = (ObjectProxy)e.nextElement();

            synchronized (proxy)
                {
                // A releaseTime of 0 or -1 means the proxy is not scheduled for release.
                if (proxy.releaseTime == -1 || proxy.releaseTime == 0)
                    continue;

                // With now at 1000, a releaseTime of 900 releases the proxy and one of 1200 keeps
                // it. Setting -1 before calling release stops later passes from releasing it
                // again.
                if (proxy.releaseTime < now)
                    {
                    Log.log(3, decode("") + proxy);
                    proxy.releaseTime = -1;

                    proxy.release();
                    }
                }
            }
        Log.log(3, decode(""));
        }

    // Reverses the XOR scrambling applied to the string literals
    private static String decode(String s)
        {
        // Each character is XORed with a key chosen by its index modulo 5, so index 7 uses the key
        // for position 2. Because XOR undoes itself, applying the same cycle to a scrambled string
        // restores the original.
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++)
            {
            char c = chars[i];
            int key;
            switch (i % 5)
                {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 25;
                    break;
                }
            chars[i] = (char)(c ^ key);
            }
        return new String(chars);
        }

    }
