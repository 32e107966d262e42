package com.lantelio.jintegra;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.util.Hashtable;

/**
 * The runtime's switches and its executor, set up on first use by
 * DispatchInitAction; and the base of the client proxies of remote COM
 * objects, which call them through their StdObjRef.
 */
public class Dispatch {
  // both stay false: when set, the streams take their other byte order
  static boolean flowFlag;
  static boolean controlFlag;
  // stays false
  static boolean debugFlag;
  /**
   * Read once, when the class loads.
   */
  static boolean verbose = Settings.isVerbose();

  private static Executor executor;
  private static boolean initialized;

  StdObjRef objRef;
  Uuid iid;
  AuthInfo authInfo;
  private ConnectionPointContainer connectionPointContainer;
  // listener -> the cookie its connection point answered (Long)
  private Hashtable cookies = new Hashtable();

  protected Dispatch() {}

  /** A proxy of a new instance of the class clsid, activated on host. */
  public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException {
    this.iid = ComConstants.IID_IDISPATCH;
    this.authInfo = authInfo;
    try {
      // Any activation failure is rethrown with clsid and host in the message, and the cause is
      // kept.
      objRef = ObjectResolver.getInstanceForHost(host).resolveOxid(new Uuid(clsid), iid, authInfo);
    } catch (IOException e) {
      throw new IOException(Messages.translate(Messages.ERROR_ACTIVATING, clsid, host), e);
    }
  }

  /** A proxy of a remote object (a StdObjRef, another proxy) or of a local object, exported for it. */
  public Dispatch(Object objOrRef, String iid) throws IOException {
    // A null iid means IDispatch.
    this.iid = iid == null ? ComConstants.IID_IDISPATCH : new Uuid(iid);
    // Another proxy's StdObjRef is shared, as the same object, not copied. Anything that is not a
    // reference or a proxy is exported as a local object.
    if (objOrRef instanceof StdObjRef)
      objRef = (StdObjRef) objOrRef;
    else if (objOrRef instanceof Dispatch)
      objRef = ((Dispatch) objOrRef).objRef;
    else if (objOrRef instanceof RemoteObjRef)
      objRef = ((RemoteObjRef) objOrRef).getJintegraDispatch().objRef;
    else
      objRef = ExportTable.marshal(objOrRef, this.iid, null);
  }

  StdObjRef getObjRef() {return objRef;}

  /** Moves the reference to this proxy's interface, where it is another. */
  void queryInterface() throws IOException {
    // Nothing to do when the reference is already for this interface. A reference with a null iid
    // always queries.
    if (objRef.iid != null && objRef.iid.equals(iid))
      return;
    StdObjRef ref = objRef.queryInterface(iid, authInfo);
    // E_NOINTERFACE when the object does not support the interface.
    if (ref == null)
      throw new AutomationException(0x80004002L);
    objRef = ref;
  }

  /** Gives the remote object's references back, and its connection points'. */
  public void release() {
    objRef.release(authInfo);
    // Cleared, so a later addListener builds a new container.
    if (connectionPointContainer != null) {
      connectionPointContainer.release(authInfo);
      connectionPointContainer = null;
    }
  }

  /** Subscribes listener to the events of the object's outgoing interface iid. */
  public synchronized void addListener(String iid, Object listener) throws IOException {
    // The container is made on the first addListener and reused after that.
    if (connectionPointContainer == null)
      connectionPointContainer = new ConnectionPointContainer(objRef, authInfo);
    ConnectionPoint point = connectionPointContainer.findConnectionPoint(new Uuid(iid), authInfo);
    // Keyed by listener: adding the same listener again replaces the cookie kept for it.
    cookies.put(listener, point.advise(listener, this, authInfo));
  }

  /** Unsubscribes listener from the events of the outgoing interface iid. */
  public synchronized void removeListener(String iid, Object listener) throws IOException {
    // Fails when removeListener comes before any addListener.
    if (connectionPointContainer == null)
      throw new IOException(Messages.CONNECTION_POINT_CONTAINER_NOT_DEFINED);
    // The cookie is dropped from the map before unadvise, so it is gone even if unadvise throws.
    Long cookie = (Long) cookies.remove(listener);
    // -1 is no cookie (they are unsigned), so the point reports an unknown listener
    connectionPointContainer.findConnectionPoint(new Uuid(iid), authInfo)
        .unadvise(cookie == null ? new Long(-1) : cookie, this, authInfo);
  }

  protected String getJintegraVersion() {
    return Messages.CONFIG_VERSION;
  }

  /** Calls the method at a vtable slot; out parameters come back in their holders. */
  public Object vtblInvoke(String name, int vtblSlot, Object[] args) throws IOException {
    Marshaller marshaller = new Marshaller(iid, vtblSlot, args);
    // A call made inside a causality keeps that causality's id; otherwise each call gets a fresh
    // one.
    Uuid causality = CausalityTracker.currentUuid();
    marshaller.setUuid(causality == null ? new Uuid() : causality);
    objRef.call(new VtblCall(name, vtblSlot, marshaller), iid, authInfo);
    Param[] params = marshaller.memberDesc.params;
    int r = params.length - 1;
    // The return value comes back in the holder at the last argument. E.g. with 3 params and the
    // last one the retval, args[2] = new int[1] returns its element 0. Otherwise the result is
    // null.
    if (r >= 0 && params[r].isRetval() && r < args.length && args[r] != null && args[r].getClass().isArray())
      return Array.get(args[r], 0);
    return null;
  }

  static synchronized Executor getExecutor() {
    if (!initialized) {
      // Set before the init action runs, so a re-entrant call from that action on the same thread
      // returns at once, with the executor possibly still null.
      initialized = true;
      AccessController.doPrivileged(new DispatchInitAction());
    }
    return executor;
  }

  static void setExecutor(Executor e) {executor = e;}

  // native mode needs the native COM library, which this build does not have
  static boolean isNativeMode() {return false;}
  static boolean isSchedulerEnabled() {return true;}
  static boolean isAsyncReleaseEnabled() {return true;}

  /** Releases the remote references when the JVM ends. */
  static void initialize() {
    // Each call adds another hook, so calling this twice makes the release run twice at exit.
    Runtime.getRuntime().addShutdownHook(new ShutdownThread());
  }

  /** Exports the Jvm, where monikers point, and starts the sweep of the export table: orphaned exports and expired release delays. */
  static void startup() {
    // on a worker: the export table may be what is initializing this
    executor.executeOnce(new Executable() {
      public void execute() {
        Jvm.current();
      }
    }, null, null);
    // Runs every PONG_SLEEP_INTERVAL_MILLIS, refreshing timestamps before idle proxies are
    // released.
    executor.executeRepeatedly(new Executable() {
      public void execute() {
        ExportTable.updateTimestamps();
        ExportTable.releaseIdleProxies();
      }
    }, ComConstants.PONG_SLEEP_INTERVAL_MILLIS);
  }
}
