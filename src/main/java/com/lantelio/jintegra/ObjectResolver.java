package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One of these guys for each different host.  This class also implements the
 * pinging algorithm.
 */
final class ObjectResolver
        implements Executable {

    /**
     * How often should we ping the client?
     */
    private static final int PING_PERIOD = 10000;

    /**
     * Client address
     */
    private InstanceInfo address;

    /**
     * For creating class singletons per IP address.
     */
    private static Hashtable instances = new Hashtable();

    /**
     * Lock object.
     */
    private Object lock = new Object();

    /**
     * All OXIDs on this server.
     */
    private Hashtable entriesByOxid = new Hashtable();

    /**
     * Version number to use in remote activation
     */
    int majorVersion = 5;
    int minorVersion = 4;

    /**
     * Used to remember the lowest value of the minor version of the
     * protocol that has been returned by any server.
     */
    static int defaultMinorVersion = 4;

    /**
     * When this is true, ping operations are scheduled with the
     * execution service.
     */
    static boolean useScheduler = Dispatch.isSchedulerEnabled();

    /**
     * For scheduler execution
     */
    long lastPingTime = 0;

    /**
     * Max time between complex pings.
     */
    private static final long PING_SET_INTERVAL = 2 * 60 * 1000;

    /**
     * The ping set last reported to the server.
     */
    private Vector pingSet;

    /**
     * The pingSetId used by the server and client.
     */
    private long pingSetId = 0;

    /**
     * A sequence that starts at zero and increments with each operation on the set.
     */
    private int pingSequence;

    /**
     * Indicates if we are in the process of shutting down
     */
    private static boolean shuttingDown = false;

    /**
     * Get client address.
     *
     * @return The address.
     */
    InstanceInfo getAddress() {
        return address;
    }

    /**
     * String description.
     *
     * @return Description of this object tables state.
     */
    public String toString() {
        return Messages.translate(Messages.REM_OXID_RESOLVER_TO_STRING, address);
    }

    /**
     * Create a new instance.
     *
     * @param address Client address.
     */
    private ObjectResolver(InstanceInfo address) {
        Log.log(3, decode("") + address);
        this.address = address;

        // use the default
        minorVersion = defaultMinorVersion;
    }

    /**
     * Dump the instances in a human-readable form.
     *
     * @param ps The print stream to output to.
     */
    static void dumpInstances(PrintStream ps) {
        ps.println(decode("") + instances.size());
        int i = 0;
        Enumeration e = instances.elements();
        while (e.hasMoreElements()) {
            ObjectResolver next = (ObjectResolver) e.nextElement();
            ps.println(decode("") + i++ + decode("") + next.entriesByOxid.size());
        }
    }

    /**
     * Get the singleton for a given address.
     *
     * @param address  The address.
     * @param authInfo AuthInfo required for communication.
     * @return The instance.
     */
    static synchronized ObjectResolver getInstance(InstanceInfo address, AuthInfo authInfo)
            throws IOException {

        ObjectResolver answer = (ObjectResolver) instances.get(address);
        if (answer == null) {
            answer = new ObjectResolver(address);
            if (useScheduler) {
                Dispatch.getExecutor().executeRepeatedly(answer, PING_PERIOD);
            }
            instances.put(address, answer);
        }
        return answer;
    }

    /**
     * Get the singleton just for a host name.
     *
     * @param hostname The host name.
     * @return The instance.
     */
    static synchronized ObjectResolver getInstanceForHost(String hostname)
            throws IOException {

        if (hostname.indexOf("") == -1) {
            try {
                InetAddress temp = InetAddress.getByName(hostname);
                hostname = temp.getHostAddress();
            } catch (Throwable t) {
                // keep the name as given
            }
            hostname = hostname + decode("");
        }
        InstanceInfo address = new InstanceInfo();
        address.addStringBinding(InstanceInfo.TAG_NETWORK_ADDRESS, hostname);
        ObjectResolver answer = (ObjectResolver) instances.get(address);
        if (answer == null) {
            answer = new ObjectResolver(address);
            if (useScheduler) {
                Dispatch.getExecutor().executeRepeatedly(answer, PING_PERIOD);
            }
            instances.put(address, answer);
        }
        return answer;
    }

    /**
     * Get the ReleaseHandler for this OXID.
     *
     * @param oxid The OXID.
     * @return The handler.
     */
    synchronized ReleaseHandler getOrCreateEntry(long oxid)
            throws IOException {

        ReleaseHandler answer = (ReleaseHandler) entriesByOxid.get(new Long(oxid));
        if (answer != null) {
            return answer;
        }
        answer = new ReleaseHandler(oxid, this);
        entriesByOxid.put(new Long(oxid), answer);
        return answer;
    }

    /**
     * Remove an OXID entry.
     */
    synchronized void removeEntry(long oxid) {

        ReleaseHandler entry = (ReleaseHandler) entriesByOxid.get(new Long(oxid));
        entriesByOxid.remove(new Long(oxid));
        Log.warning(decode("") + entry);
    }

    /**
     * Ping this item.
     *
     * @param authInfo AuthInfo needed to ping.
     */
    void pingEntry(ReleaseHandler entry, AuthInfo authInfo)
            throws IOException {

        ResolveOxidRequest rr = new ResolveOxidRequest(entry.getExporterId());
        RpcConnection connection = RpcConnection.getConnection(address, ComConstants.IID_IOXID_RESOLVER, authInfo);
        rr.call(connection, null, 0, ComConstants.IID_IOXID_RESOLVER);
        entry.rebind(rr.getIpid(), rr.getBindings());
    }

    /**
     * Resolve an OXID on behalf of a remote client.
     *
     * @param clsid    The CLSID.
     * @param iid      The requested IID
     * @param authInfo AuthInfo required by the call.
     * @throws AutomationException if we can't resolve.
     * @throws java.io.IOException on communication failure.
     * @return The StdObjRef with the STDOBJREF marshaled in.
     */
    StdObjRef resolveOxid(Uuid clsid, Uuid iid, AuthInfo authInfo)
            throws IOException, AutomationException {

        // do a remote activation
        RpcConnection connection = RpcConnection.getConnection(address, ComConstants.IID_IOXID_RESOLVER, authInfo);
        Log.log(2, decode("") + address + decode("") + clsid + "" + iid);

        // new activation request
        RemActivation ra = new RemActivation(clsid, iid);
        ra.setVersion(majorVersion, minorVersion);
        ra.call(connection, null, 0, ComConstants.IID_IREMOTE_ACTIVATION);

        // remember the lowest minor version returned
        if (ra.versionMinor < minorVersion) {
            minorVersion = ra.versionMinor;
            defaultMinorVersion = minorVersion;
            Log.warning(decode("") + minorVersion);
        }

        // save the return bindings
        InstanceInfo bindings = ra.getObjRef().getBindings();
        RpcConnection.registerConnection(bindings, address);
        ObjectResolver resolver = getInstance(bindings, authInfo);
        resolver.address = bindings;
        resolver.majorVersion = majorVersion;
        resolver.minorVersion = minorVersion;

        // create the entry
        ReleaseHandler reh = resolver.getOrCreateEntry(ra.getOxid());
        reh.rebind(ra.getIpid(), ra.getInstanceInfo());

        // return the std object ref
        return ra.getObjRef();
    }

    /**
     * Get the RPC major version for activation
     *
     * @return The major version
     */
    int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Get the RPC minor version for activation
     *
     * @return The minor version
     */
    int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Get the ReleaseHandler for this OXID, or create it.
     *
     * @param oxid    The OXID.
     * @param remUnknownIpid The IPID of the exporter's IRemUnknown.
     * @param bindings The bindings.
     * @return The handler.
     */
    synchronized ReleaseHandler getOrCreateEntryFor(long oxid, Uuid remUnknownIpid, InstanceInfo bindings) {

        ReleaseHandler answer = (ReleaseHandler) entriesByOxid.get(new Long(oxid));
        if (answer != null) {
            return answer;
        }
        answer = new ReleaseHandler(oxid, remUnknownIpid, bindings, this);
        entriesByOxid.put(new Long(oxid), answer);
        return answer;
    }

    /**
     * Shutdown all of the instances.
     */
    static void shutdownAll() {

        Log.log(3, decode(""));
        shuttingDown = true;
        for (Enumeration e = instances.elements(); e.hasMoreElements(); ) {
            ObjectResolver next = (ObjectResolver) e.nextElement();
            next.shutdown();
        }
    }

    /**
     * Shutdown this one.
     */
    private void shutdown() {

        shuttingDown = true;
        for (Enumeration e = entriesByOxid.elements(); e.hasMoreElements(); ) {
            ReleaseHandler next = (ReleaseHandler) e.nextElement();
            next.releaseAllRefs();
        }
    }

    /**
     * Do all the pings.
     */
    public void execute() {

        // flush any pending releases, for all entries
        for (Enumeration e = entriesByOxid.elements(); e.hasMoreElements(); ) {
            ReleaseHandler entry = (ReleaseHandler) e.nextElement();
            entry.flushPending();
        }

        // see if we need to do anything
        long now = System.currentTimeMillis();
        if (now - lastPingTime >= PING_SET_INTERVAL) {
            lastPingTime = now;
            pingPendingSets();
        }
    }

    /**
     * Create and send ping messages.
     */
    private void pingPendingSets() {

        // build up the new ping set
        Vector pendingset = new Vector();
        for (Enumeration e = entriesByOxid.elements(); e.hasMoreElements(); ) {
            ReleaseHandler entry = (ReleaseHandler) e.nextElement();
            entry.collectMissingKeys(pendingset);
        }

        if (pingSetId == 0) {
            // no ping set active, so start a new one
            if (pendingset.size() == 0) {
                return;
            }
            RemRefCounts rrc = new RemRefCounts(pendingset, new Vector(), pingSetId, pingSequence++);
            try {
                Log.log(2, "" + this + decode("") + pendingset);

                RpcConnection connection = RpcConnection.getConnection(address, ComConstants.IID_IOXID_RESOLVER, null);
                rrc.call(connection, null, 0, ComConstants.IID_IOXID_RESOLVER);
                if (rrc.status != 0) {
                    throw new AutomationException(rrc.status);
                }
                pingSet = pendingset;
                pingSetId = rrc.getSetId();
                Log.log(2, "" + this + decode("") + pingSetId);
            } catch (IOException ex) {
                Log.warning(Messages.translate(Messages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, ex));
            }
            return;
        }

        // build up the refs we need to add, and the refs we need to remove
        Vector add = new Vector();
        Vector remove = new Vector();
        for (Enumeration e = pendingset.elements(); e.hasMoreElements(); ) {
            Object element = e.nextElement();
            if (!pingSet.contains(element)) {
                add.addElement(element);
            }
        }
        for (Enumeration e = pingSet.elements(); e.hasMoreElements(); ) {
            Object element = e.nextElement();
            if (!pendingset.contains(element)) {
                remove.addElement(element);
            }
        }

        if (add.size() == 0 && remove.size() == 0) {
            // nothing has changed, so just do a "simple ping"
            if (pingSet.size() == 0) {
                return;
            }
            Rpc pingRequest = new SimplePingRequest(pingSetId);
            try {
                Log.log(2, "" + this + decode("") + pingSetId);

                RpcConnection connection = RpcConnection.getConnection(address, ComConstants.IID_IOXID_RESOLVER, null);
                pingRequest.call(connection, null, 0, ComConstants.IID_IOXID_RESOLVER);

            } catch (IOException ex) {
                // cancel the set
                pingSetId = 0;
                Log.warning(Messages.translate(Messages.ERROR_PERFORMING_SIMPLE_PING, this, ex));
            }
            return;
        }

        // build up a "complex" ping set
        RemRefCounts rrc = new RemRefCounts(add, remove, pingSetId, pingSequence++);
        try {
            for (Enumeration e = add.elements(); e.hasMoreElements(); ) {
                pingSet.addElement(e.nextElement());
            }
            for (Enumeration e = remove.elements(); e.hasMoreElements(); ) {
                pingSet.removeElement(e.nextElement());
            }

            Log.log(2, "" + this + decode("") + pingSetId + decode("") + add + decode("") + remove);

            RpcConnection connection = RpcConnection.getConnection(address, ComConstants.IID_IOXID_RESOLVER, null);
            rrc.call(connection, null, 0, ComConstants.IID_IOXID_RESOLVER);
            if (rrc.status != 0) {

                // cancel the set
                pingSetId = 0;
                throw new AutomationException(rrc.status);
            }
        } catch (IOException ex) {
            // cancel the set
            pingSetId = 0;
            Log.warning(Messages.translate(Messages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, ex));
        }
    }

    // obfuscation helper: decode a string
    private static String decode(String inp) {
        char[] bits = inp.toCharArray();
        for (int i = 0, l = bits.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    bits[i] ^= 'd';
                    break;
                case 1:
                    bits[i] ^= 'a';
                    break;
                case 2:
                    bits[i] ^= 'T';
                    break;
                case 3:
                    bits[i] ^= 15;
                    break;
                default:
                    bits[i] ^= '7';
                    break;
            }
        }
        return new String(bits);
    }
}
