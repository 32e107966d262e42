package com.lantelio.jintegra;

/** Marks the classes that read or write an RPC PDU. */
interface RpcPacket {}
