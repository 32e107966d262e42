package com.lantelio.jintegra;

/**
 * Where an export ends: tells the listeners added to Cleaner.
 */
final class ObjectRegistry {
  private ObjectRegistry() {}

  static void unexport(Object object) {
    // A snapshot, so listeners may change during the notification; each must be Unreferenced.
    Object[] listeners = Cleaner.listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
      ((Unreferenced) listeners[i]).objectUnreferenced(object);
  }
}
