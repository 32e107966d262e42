package com.lantelio.jintegra;

/**
 * STAND-IN for the native COM library (the JNI side of in-process mode),
 * which this build does not have: it would wrap Java objects in native COM
 * interface pointers (thunks). Native mode stays off, so the runtime never
 * asks; without the library there is no pointer (0) and no handle (null).
 */
abstract class NativeObjectProxy extends ObjectProxy {
  private NativeObjectProxy() {
    super(null, null);
  }

  static ObjectProxy proxyFor(Object object) {
    return null;
  }

  static long thunkFor(Object object, String iid) {
    return 0L;
  }
}
