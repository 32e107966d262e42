package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A plug-in that serves a Java collection as a VB _Collection.
 */
interface Collectionable {
  boolean canHandle(Object collection);

  /**
   * Named after the _NewEnum member that VB collections expose.
   */
  Enumeration _NewEnum();
}
