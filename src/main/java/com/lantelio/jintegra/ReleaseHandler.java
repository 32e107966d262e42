/*
 * Keeps per-exporter reference counts for remote object references and sends the matching add-ref,
 * release and query-interface calls through RpcConnection to the remote unknown interface. addRef
 * and releaseRef update two count tables under the handler's lock, one keyed by interface pointer
 * id and one by object id. release either queues a ReleaseTask or updates counts and sends a
 * single release. addPendingRef batches counts that flushPending swaps out and sends in one
 * request. releaseAllRefs flushes that batch, releases every ipid count and sets released, after
 * which queryInterface and invokeRpc throw.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one exporter id; it synchronizes on itself for all count-table updates.
 */
final class ReleaseHandler
{
    /**
     * Supplies protocol versions, the local address, pingEntry for lazy connection and removeEntry
     * when the tables empty.
     */
    private ObjectResolver resolver;

    /**
     * Target ipid for batched releases, release-all and query-interface; single add-ref and
     * release calls target the object's own ipid instead.
     */
    private Uuid remUnknownIpid;

    /**
     * Null when built by the two-argument constructor; ensureConnected asks the resolver to ping
     * this entry while it stays null.
     */
    private InstanceInfo endpoint;

    private long exporterId;

    /**
     * Set only at the end of releaseAllRefs; checkNotReleased reads it.
     */
    private boolean released = false;

    /**
     * Read once at class load; when true, releaseRef drops this exporter from the resolver as soon
     * as both count tables are empty.
     */
    private static boolean dropWhenEmpty = Settings.dropEmptyExporters();

    /**
     * Uuid to RefCount; an entry is removed only when its count reaches exactly zero.
     */
    private Hashtable refsByIpid = new Hashtable();

    private Hashtable refsByOid = new Hashtable();

    /**
     * Batched ipid counts waiting for flushPending, which replaces the table rather than clearing
     * it.
     */
    private Hashtable pendingRefs = new Hashtable();

    /**
     * When true, non-sync calls to release run on the executor instead of the caller's thread.
     */
    static boolean asyncRelease = Dispatch.isAsyncReleaseEnabled();

    /**
     * Handed to resolver.pingEntry by ensureConnected.
     */
    AuthInfo authInfo;

    /**
     * No endpoint yet, so the first remote call goes through ensureConnected's ping.
     */
    ReleaseHandler(long exporterId, ObjectResolver resolver)
    {
        Log.log(2, decrypt("") + exporterId + decrypt("") + resolver);

        this.exporterId = exporterId;
        this.resolver = resolver;
    }

    ReleaseHandler(long exporterId, Uuid remUnknownIpid, InstanceInfo endpoint, ObjectResolver resolver)
    {
        this.resolver = resolver;
        Log.log(2, decrypt("") + exporterId + decrypt("") + remUnknownIpid + decrypt("") + endpoint);

        this.exporterId = exporterId;
        this.remUnknownIpid = remUnknownIpid;
        this.endpoint = endpoint;
    }

    /**
     * Replaces the target endpoint and ipid without taking the lock.
     */
    void rebind(Uuid remUnknownIpid, InstanceInfo endpoint)
    {
        Log.log(2, decrypt("") + exporterId + decrypt("") + remUnknownIpid + decrypt("") + endpoint.getKey());

        this.remUnknownIpid = remUnknownIpid;
        this.endpoint = endpoint;
    }

    /**
     * The null check is repeated inside the lock so concurrent callers do not each ping the
     * resolver.
     */
    private void ensureConnected() throws IOException
    {
        if (endpoint == null) 
        {
            Log.log(3, decrypt("") + this);

            synchronized(this)
            {
                if (endpoint == null)
                    resolver.pingEntry(this, authInfo);
            }
        }
    }

    long getExporterId()
    {
        return exporterId;
    }

    int getMajorVersion()
    {
        return resolver.getMajorVersion();
    }

    int getMinorVersion()
    {
        return resolver.getMinorVersion();
    }

    /**
     * Adds delta to both tables, creating an entry holding delta when none exists. For example,
     * addRef(A, 7, 5) followed by addRef(A, 7, 2) leaves 7 under ipid A and 7 under oid 7; the
     * counts are captured inside the lock and logged after it.
     */
    void addRef(Uuid ipid, long oid, int delta)
    {
        final boolean shouldLog = Dispatch.debugFlag;

        Log.log(2, decrypt("") + delta + decrypt("") + ipid + decrypt("") + oid);

        // Each table gets its own RefCount, because a shared object would be reduced twice by
        // releaseRef.
        RefCount newRef = new RefCount(delta),
                 newRefById = new RefCount(delta);

        boolean isNewRef = false, newIdRef = false;
        Long longId = new Long(oid);

        int ipidCount, oidCount;

        synchronized (this)
        {
            // update ipid count
            RefCount curRef = (RefCount) refsByIpid.get(ipid);
            Log.log(3, decrypt("") + curRef);

            if (curRef == null)
                isNewRef = true;

            if (isNewRef)
            {
                refsByIpid.put(ipid, newRef);
                if (shouldLog) curRef = newRef;
            }
            else
            {
                curRef.add(delta);
            }

            ipidCount = isNewRef ? delta : curRef.count;

            // update oid count
            RefCount curIdRef = (RefCount) refsByOid.get(longId);
            Log.log(3, decrypt("") + curIdRef);

            if (curIdRef == null)
                newIdRef = true;

            if (newIdRef)
            {
                refsByOid.put(longId, newRefById);
                if (shouldLog) curIdRef = newRefById;
            }
            else
            {
                curIdRef.add(delta);
            }
            oidCount = newIdRef ? delta : curIdRef.count;
        }

        Log.log(3, decrypt("") + ipid + decrypt("") + ipidCount + 
                         decrypt("") + oid + decrypt("") + oidCount);
    }

    /**
     * Subtracts delta from both tables and removes an entry only at exactly zero, so an overdrawn
     * entry stays with a negative count. For example, count 3 released by 5 becomes -2 and logs
     * the too-many-times warning.
     */
    void releaseRef(Uuid ipid, long oid, int delta)
    {
        final boolean shouldLog = Dispatch.debugFlag;

        Log.log(3, decrypt("") + delta + decrypt("") + ipid + decrypt("") + oid);

        RefCount curRef, curIdRef;
        String msg = "";
        Long longId = new Long(oid);
        int newRef = 0, newIdRef = 0;
        synchronized (this)
        {
            // ipid count
            curRef = (RefCount) refsByIpid.get(ipid);
            if (curRef != null)
            {
                curRef.subtract(delta);
                newRef = curRef.count;
                if (newRef == 0)
                    refsByIpid.remove(ipid);
            }
            // oid count
            curIdRef = (RefCount) refsByOid.get(longId);
            if (curIdRef != null)
            {
                curIdRef.subtract(delta);
                newIdRef = curIdRef.count;
                if (newIdRef == 0)
                    refsByOid.remove(longId);
            }

            // Checked inside the same lock as addRef, so no count can be added between the
            // emptiness test and removeEntry.
            if (dropWhenEmpty && refsByIpid.size() == 0 && refsByOid.size() == 0)
                resolver.removeEntry(exporterId);
        }

        // Warnings are built after the lock is released.
        if (curRef == null)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decrypt(""), ipid));
        if (curRef != null || shouldLog)
            msg = decrypt("") + ipid + decrypt("") + newRef;
        // newRef stays 0 when no entry existed, so only a real overdraft reaches this warning.
        if (newRef < 0)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decrypt(""), ipid));

        if (curIdRef == null)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decrypt(""), Long.toString(oid)));
        if (curIdRef != null || shouldLog)
            msg = msg + decrypt("") + longId + decrypt("") + newIdRef;
        if (newIdRef < 0)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decrypt(""), Long.toString(oid)));
        Log.log(3, msg);
    }

    /**
     * Batched releases are sent first, then the whole ipid table goes in one request. An empty
     * table returns early and leaves released false, so the handler stays usable; the oid table is
     * not cleared.
     */
    synchronized void releaseAllRefs()
    {
        ReleaseTask.setShutdown(true);

        // flush any pending releases
        flushPending();

        if (refsByIpid.size() == 0) return;

        Log.log(3, decrypt("") + refsByIpid.size() + decrypt(""));

        // The live table is passed directly; the method's lock keeps addRef and releaseRef from
        // changing it meanwhile.
        Rpc release = new RemReleaseRequest(refsByIpid);
        release.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            ensureConnected();
            release.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, null), remUnknownIpid, exporterId, ComConstants.IID_IREM_UNKNOWN);
        }
        catch (IOException e)
        {
            Log.warning(Messages.translate(Messages.ERROR_RELEASING_ALL_OBJ_REFS, e));
        }

        released = true;
    }

    /**
     * Enumerates a clone so concurrent count changes cannot disturb the walk; Long keys already in
     * keys are skipped through equals.
     */
    void collectMissingKeys(Vector keys)
    {
        Enumeration oids = ((Hashtable) refsByOid.clone()).keys();

        while (oids.hasMoreElements())
        {
            Object next = oids.nextElement();
            if (!keys.contains(next))
                keys.addElement(next);
        }
    }

    /**
     * The local count is raised only after the remote call returns; an IOException leaves both
     * tables unchanged.
     */
    void remoteAddRef(Uuid ipid, long oid, int delta, AuthInfo authInfo) throws IOException
    {
        Log.log(3, decrypt("") + ipid);

        Rpc addRef = new RemAddRef(ipid, delta);
        addRef.setVersion(getMajorVersion(), getMinorVersion());

        ensureConnected();
        addRef.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), ipid, exporterId, ComConstants.IID_IREM_UNKNOWN);
        addRef(ipid, oid, delta);
    }

    /**
     * Records only the ipid count; oid and the main tables are not touched.
     */
    void addPendingRef(Uuid ipid, long oid, int delta)
    {
        RefCount newRef = new RefCount(delta);

        synchronized(this)
        {
            // ipid count
            RefCount curRef = (RefCount) pendingRefs.get(ipid);

            if (curRef == null)
            {
                pendingRefs.put(ipid, newRef);
                if (Dispatch.debugFlag) curRef = newRef;
            }
            else
                curRef.add(delta);
        }
    }

    /**
     * Swaps in a fresh table under the lock and sends the old one outside it, so new pending refs
     * go to the next batch. On an IOException the batch is logged and not queued again.
     */
    void flushPending()
    {
        Log.log(3, decrypt(""));

        Hashtable local = pendingRefs;
        Hashtable newOne = new Hashtable();

        synchronized(this)
        {
            pendingRefs = newOne;
        }

        if (local.size() == 0) { Log.log(3, decrypt("")); return; }

        Log.log(2, "" + this + decrypt("") + local.size() + decrypt(""));

        Rpc release = new RemReleaseRequest(local);
        release.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            Log.log(3, this + decrypt(""));
            ensureConnected();

            Log.log(3, this + decrypt(""));
            RpcConnection conn = RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, null);

            Log.log(3, this + decrypt(""));
            release.call(conn, remUnknownIpid, exporterId, ComConstants.IID_IREM_UNKNOWN);
            Log.log(3, decrypt(""));
        }
        catch (IOException e)
        {
            Log.warning(Messages.translate(Messages.ERROR_RELEASING_BATCHED_OBJ_REFS, local, e));
        }
    }

    /**
     * The async path returns at once and leaves all work to the ReleaseTask. The sync path lowers
     * local counts before the remote call, and an IOException from that call is ignored, so the
     * counts stay lowered either way.
     */
    void release(Uuid ipid, long oid, int amount, boolean sync, AuthInfo authInfo) throws IOException
    {
        if (asyncRelease && ! sync)
        {
            Dispatch.getExecutor().executeOnce(new ReleaseTask(this, ipid, oid, amount), null, null);
            return;
        }

        releaseRef(ipid, oid, amount);

        Rpc release = new RemReleaseRequest(ipid, amount);
        release.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            ensureConnected();
            release.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), ipid, exporterId, ComConstants.IID_IREM_UNKNOWN);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Asks the remote unknown for iid on ipid; a reply without an object reference logs a warning
     * and returns null. Otherwise the reference is bound to this handler and the resolver's
     * address.
     */
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();

        Log.log(3, decrypt("") + iid + decrypt("") + ipid);

        // A null iid ends the call here with a NullPointerException before any request is built.
        if (iid == null) {Uuid missing = null; missing.toString();}

        RemQueryInterfaceRequest request = new RemQueryInterfaceRequest(ipid, iid);
        request.setVersion(getMajorVersion(), getMinorVersion());

        ensureConnected();
        request.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), remUnknownIpid, exporterId, ComConstants.IID_IREM_UNKNOWN);
        if (request.getObjRef() == null)
        {
            Log.warning(Messages.translate(Messages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid));
            return null;
        }

        StdObjRef stdRef = request.getObjRef();
        stdRef.bindExporter(resolver.getAddress(), this, iid);
        return stdRef;
    }

    /**
     * The connection is opened for the call's own iid, and selectInterface must run before
     * rpc.call.
     */
    void invokeRpc(Uuid ipid, Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();

        ensureConnected();
        RpcConnection channel = RpcConnection.forEndpoint(endpoint, iid, authInfo);
        channel.selectInterface(iid);

        rpc.setVersion(getMajorVersion(), getMinorVersion());
        rpc.call(channel, ipid, exporterId, iid);
    }

    /**
     * Warns, then throws an unchecked exception so callers need no throws clause.
     */
    private void checkNotReleased()
    {
        if (released)
        {
            String msg = Messages.translate(Messages.CANNOT_USE_COM_OBJS, decrypt(""));
            Log.warning(msg);
            throw new RuntimeException(msg);
        }
    }

    public String toString()
    {
        // The exporter id is shown in hex, for example 255 as ff.
        return Messages.translate(Messages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(exporterId), endpoint);
    }

    /**
     * XORs each character with a key chosen by its index modulo 5 and keeps the length, so
     * applying it twice returns the input.
     */
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for (int i = 0; i < length; i++) {
            char encryptedChar = chars[i];
            char keyChar;

            switch (i % 5) {
                case 0:
                    keyChar = (char) 0x0023;
                    break;
                case 1:
                    keyChar = (char) 0x0008;
                    break;
                case 2:
                    keyChar = (char) 0x005A;
                    break;
                case 3:
                    keyChar = (char) 0x0006;
                    break;
                default:
                    keyChar = (char) 0x0072;
            }

            chars[i] = (char) (encryptedChar ^ keyChar);
        }

        return new String(chars);
    }

}
