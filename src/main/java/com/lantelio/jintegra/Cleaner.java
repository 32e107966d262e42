package com.lantelio.jintegra;

import java.util.Vector;

/**
 * Releases references to remote objects, and keeps the listeners told
 * when an exported object is unreferenced.
 */
final class Cleaner {
  static Vector listeners = new Vector();

  private Cleaner() {}

  static void addUnreferencedListener(Unreferenced listener) {
    // Listeners are never removed, and adding one twice stores it twice.
    listeners.addElement(listener);
  }

  /** Gives back the references held by a StdObjRef or a Dispatch proxy. */
  static void release(Object object) {
    // Anything that is neither a StdObjRef nor a Dispatch, null included, is ignored.
    if (object instanceof StdObjRef)
      ((StdObjRef) object).release(null);
    else if (object instanceof Dispatch)
      ((Dispatch) object).release();
  }

  /** Gives back every reference this JVM holds to remote objects, at shutdown. */
  static void releaseAll() {
    ObjectResolver.shutdownAll();
  }
}
