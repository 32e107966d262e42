package com.lantelio.jintegra;

/**
 * STAND-IN for the native COM library (the JNI side of in-process mode),
 * which this build does not have: a reference to a native COM interface
 * pointer. Native mode stays off (Dispatch.isNativeMode() is false), so
 * the runtime never makes one; initializeCOM answers as a library that
 * could not initialise COM (null).
 */
class NativeObjRef extends StdObjRef {
  private long pointer;

  NativeObjRef(String iid, int flags, long pointer) {
    super(0L, 0L, null, null);
    this.iid = new Uuid(iid);
    this.pointer = pointer;
  }

  /** The handle of the Java object behind the pointer: none without the library. */
  ObjectProxy getObjectProxy() {
    return null;
  }

  /** Initialises COM on the calling thread: null, COM is not there. */
  static String initializeCOM(int mode, boolean mta, boolean dcom, boolean secure, boolean debug, boolean trace) {
    return null;
  }
}
