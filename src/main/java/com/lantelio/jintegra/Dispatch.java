package com.lantelio.jintegra;

/**
 * Only the two switches that the NDR streams and the transport read.
 * The rest of this class (the object layer) is not written yet.
 */
class Dispatch {
  // both stay false: when set, the streams take their other byte order
  static boolean flowFlag;
  static boolean controlFlag;
}
