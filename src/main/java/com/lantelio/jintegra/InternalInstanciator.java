package com.lantelio.jintegra;

/**
 * Hands out the DCE/RPC constants table to any requester.
 */
final class InternalInstanciator {
  // index: 0-8 packet types, 21 common header length, 22/23 rpc_vers and
  // rpc_vers_minor, 24-27 pfc_flags (first, last, first|last, object uuid)
  private static final int[] VALUES = {
    0,   // 0 request
    2,   // 1 response
    3,   // 2 fault
    11,  // 3 bind
    12,  // 4 bind_ack
    13,  // 5 bind_nak
    14,  // 6 alter_context
    15,  // 7 alter_context_resp
    16,  // 8 auth3
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    16,  // 21 common header length
    5,   // 22 rpc_vers
    0,   // 23 rpc_vers_minor
    0x01, // 24 first fragment
    0x02, // 25 last fragment
    0x03, // 26 first and last fragment
    0x80  // 27 object uuid present
  };

  /**
   * Indexes 9 to 20 are zero.
   */
  private static final IRpcCommonHeader TABLE = new IRpcCommonHeader() {
    public int getValue(int index) {return VALUES[index];}
  };

  private InternalInstanciator() {}

  /**
   * The requester is ignored: every caller gets the same table.
   */
  static Object getObj(Object requester) {
    return TABLE;
  }
}
