package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ReleaseHandler
{
    private ObjectResolver resolver;

    private Uuid objectId;

    private InstanceInfo endpoint;

    private long exporterId;

    private boolean released = false;

    private static boolean dropWhenEmpty = Settings.dropEmptyExporters();

    private Hashtable refsByUuid = new Hashtable();

    private Hashtable refsById = new Hashtable();

    private Hashtable pendingRefs = new Hashtable();

    static boolean asyncRelease = Dispatch.isAsyncReleaseEnabled();

    AuthInfo authInfo;

    ReleaseHandler(long exporterId, ObjectResolver resolver)
    {
        Log.log(2, decrypt("") + exporterId + decrypt("") + resolver);

        this.exporterId = exporterId;
        this.resolver = resolver;
    }

    ReleaseHandler(long exporterId, Uuid objectId, InstanceInfo endpoint, ObjectResolver resolver)
    {
        this.resolver = resolver;
        Log.log(2, decrypt("") + exporterId + decrypt("") + objectId + decrypt("") + endpoint);

        this.exporterId = exporterId;
        this.objectId = objectId;
        this.endpoint = endpoint;
    }

    void rebind(Uuid objectId, InstanceInfo endpoint)
    {
        Log.log(2, decrypt("") + exporterId + decrypt("") + objectId + decrypt("") + endpoint.getKey());

        this.objectId = objectId;
        this.endpoint = endpoint;
    }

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

    void addRef(Uuid objectId, long jid, int delta)
    {
        final boolean shouldLog = Dispatch.debugFlag;

        Log.log(2, decrypt("") + delta + decrypt("") + objectId + decrypt("") + jid);

        RefCount newRef = new RefCount(delta),
                 newRefById = new RefCount(delta);

        boolean isNewRef = false, newIdRef = false;
        String msg = "";
        Long longId = new Long(jid);

        int oldRef, oldIdRef;

        synchronized (this)
        {
            // update uuid count
            RefCount curRef = (RefCount) refsByUuid.get(objectId);
            Log.log(3, decrypt("") + curRef);

            if (curRef == null)
                isNewRef = true;

            if (isNewRef)
            {
                refsByUuid.put(objectId, newRef);
                if (shouldLog) curRef = newRef;
            }
            else
            {
                curRef.add(delta);
            }

            oldRef = isNewRef ? delta : curRef.count;

            // update jid count
            RefCount curIdRef = (RefCount) refsById.get(longId);
            Log.log(3, decrypt("") + curIdRef);

            if (curIdRef == null)
                newIdRef = true;

            if (newIdRef)
            {
                refsById.put(longId, newRefById);
                if (shouldLog) curIdRef = newRefById;
            }
            else
            {
                curIdRef.add(delta);
            }
            oldIdRef = newIdRef ? delta : curIdRef.count;
        }

        Log.log(3, decrypt("") + objectId + decrypt("") + oldRef + 
                         decrypt("") + jid + decrypt("") + oldIdRef);
    }

    void releaseRef(Uuid objectId, long jid, int delta)
    {
        final boolean shouldLog = Dispatch.debugFlag;

        Log.log(3, decrypt("") + delta + decrypt("") + objectId + decrypt("") + jid);

        RefCount curRef, curIdRef;
        String msg = "";
        Long longId = new Long(jid);
        int newRef = 0, newIdRef = 0;
        synchronized (this)
        {
            // uuid count
            curRef = (RefCount) refsByUuid.get(objectId);
            if (curRef != null)
            {
                curRef.subtract(delta);
                newRef = curRef.count;
                if (newRef == 0)
                    refsByUuid.remove(objectId);
            }
            // jid count
            curIdRef = (RefCount) refsById.get(longId);
            if (curIdRef != null)
            {
                curIdRef.subtract(delta);
                newIdRef = curIdRef.count;
                if (newIdRef == 0)
                    refsById.remove(longId);
            }

            if (dropWhenEmpty && refsByUuid.size() == 0 && refsById.size() == 0)
                resolver.removeEntry(exporterId);
        }

        if (curRef == null)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decrypt(""), objectId));
        if (curRef != null || shouldLog)
            msg = decrypt("") + objectId + decrypt("") + newRef;
        if (newRef < 0)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decrypt(""), objectId));

        if (curIdRef == null)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decrypt(""), Long.toString(jid)));
        if (curIdRef != null || shouldLog)
            msg = msg + decrypt("") + longId + decrypt("") + newIdRef;
        if (newIdRef < 0)
            Log.warning(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decrypt(""), Long.toString(jid)));
        Log.log(3, msg);
    }

    synchronized void releaseAllRefs()
    {
        ReleaseTask.setShutdown(true);

        // flush any pending releases
        flushPending();

        if (refsByUuid.size() == 0) return;

        Log.log(3, decrypt("") + refsByUuid.size() + decrypt(""));

        Rpc release = new RemReleaseRequest(refsByUuid);
        release.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            ensureConnected();
            release.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, null), objectId, exporterId, ComConstants.IID_IREM_UNKNOWN);
        }
        catch (IOException e)
        {
            Log.warning(Messages.translate(Messages.ERROR_RELEASING_ALL_OBJ_REFS, e));
        }

        released = true;
    }

    void collectMissingKeys(Vector keys)
    {
        Enumeration enumm = ((Hashtable) refsById.clone()).keys();

        while (enumm.hasMoreElements())
        {
            Object next = enumm.nextElement();
            if (!keys.contains(next))
                keys.addElement(next);
        }
    }

    void remoteAddRef(Uuid objectId, long jid, int delta, AuthInfo authInfo) throws IOException
    {
        Log.log(3, decrypt("") + objectId);

        Rpc addRef = new RemAddRef(objectId, delta);
        addRef.setVersion(getMajorVersion(), getMinorVersion());

        ensureConnected();
        addRef.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), objectId, exporterId, ComConstants.IID_IREM_UNKNOWN);
        addRef(objectId, jid, delta);
    }

    void addPendingRef(Uuid objectId, long jid, int delta)
    {
        RefCount newRef = new RefCount(delta);

        synchronized(this)
        {
            // uuid count
            RefCount curRef = (RefCount) pendingRefs.get(objectId);

            if (curRef == null)
            {
                pendingRefs.put(objectId, newRef);
                if (Dispatch.debugFlag) curRef = newRef;
            }
            else
                curRef.add(delta);
        }
    }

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
            release.call(conn, objectId, exporterId, ComConstants.IID_IREM_UNKNOWN);
            Log.log(3, decrypt(""));
        }
        catch (IOException e)
        {
            Log.warning(Messages.translate(Messages.ERROR_RELEASING_BATCHED_OBJ_REFS, local, e));
        }
    }

    void release(Uuid objectId, long jid, int amount, boolean sync, AuthInfo authInfo) throws IOException
    {
        if (asyncRelease && ! sync)
        {
            Dispatch.getExecutor().executeOnce(new ReleaseTask(this, objectId, jid, amount), null, null);
            return;
        }

        releaseRef(objectId, jid, amount);

        Rpc release = new RemReleaseRequest(objectId, amount);
        release.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            ensureConnected();
            release.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), objectId, exporterId, ComConstants.IID_IREM_UNKNOWN);
        }
        catch (IOException e)
        {
        }
    }

    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();

        Log.log(3, decrypt("") + iid + decrypt("") + ipid);

        if (iid == null) {Uuid missing = null; missing.toString();}

        RemQueryInterfaceRequest request = new RemQueryInterfaceRequest(ipid, iid);
        request.setVersion(getMajorVersion(), getMinorVersion());

        ensureConnected();
        request.call(RpcConnection.forEndpoint(endpoint, ComConstants.IID_IREM_UNKNOWN, authInfo), objectId, exporterId, ComConstants.IID_IREM_UNKNOWN);
        if (request.getObjRef() == null)
        {
            Log.warning(Messages.translate(Messages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid));
            return null;
        }

        StdObjRef stdRef = request.getObjRef();
        stdRef.bindExporter(resolver.getAddress(), this, iid);
        return stdRef;
    }

    void invokeRpc(Uuid jid, Rpc rpc, Uuid ipid, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();

        ensureConnected();
        RpcConnection channel = RpcConnection.forEndpoint(endpoint, ipid, authInfo);
        channel.selectInterface(ipid);

        rpc.setVersion(getMajorVersion(), getMinorVersion());
        rpc.call(channel, jid, exporterId, ipid);
    }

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
        return Messages.translate(Messages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(exporterId), endpoint);
    }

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
