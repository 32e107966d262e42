package com.lantelio.jintegra;

/**
 * Decides whether a Java object may be exported to COM clients.
 */
interface ObjectExportChecker {
  /**
   * Called with the object about to be exported; false refuses it.
   */
  boolean exportAllowed(Object object);
}
