package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The JVM as a COM object: the one instance is exported with the object
 * id that monikers (GetJvmMoniker) name, on ComConstants.ACTIVATOR_IPID,
 * and registered under the ProgIDs that native hosts ask for.
 */
public final class Jvm {
  /**
   * The object id that the exported Jvm carries and that monikers name.
   */
  static long objectId = 1L;
  private static Hashtable byProgId = new Hashtable();
  private static Jvm current;

  private Jvm() {}

  /** The exported Jvm, exported on first use. */
  static synchronized Object current() {
    if (current == null) {
      // Assigned before export, so a re-entrant current() on the same thread returns this instance
      // and does not export a second one.
      current = new Jvm();
      ComProxyHandle handle = new ComProxyHandle(current, objectId, null);
      handle.registerInterface(ComConstants.ACTIVATOR_IPID, ComConstants.IID_IDISPATCH);
      ExportTable.registerObject(current, handle);
    }
    return current;
  }

  static Object lookup(String progId) {
    return byProgId.get(progId);
  }

  /** Registers the Jvm under a ProgID and wakes those waiting for it. */
  static void register(String progId) {
    // Registering a ProgID again points it at the same instance. Waiters are woken only after the
    // map holds it.
    byProgId.put(progId, current());
    NativeInitInproc.notifyWaiters();
  }
}
