package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The IEnumConnections exported for a connection point: it enumerates
 * the sinks advised on its ProxyDispatchTable.
 */
final class ProxyEnumConnections {
  private ProxyDispatchTable table;

  ProxyEnumConnections(ProxyDispatchTable table) {
    this.table = table;
  }

  /**
   * Keeps no position of its own; each call goes straight to the table.
   */
  int next(Uuid ipid, long[] cookies, StdObjRef[] refs) throws IOException {
    return table.collectRefs(ipid, cookies, refs);
  }

  void removeIpid(Uuid ipid) {
    table.release(ipid);
  }
}
