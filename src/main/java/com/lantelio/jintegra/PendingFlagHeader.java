package com.lantelio.jintegra;

/** Requester of the RPC constants in RpcHeader.hasPendingFlag. */
final class PendingFlagHeader implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {}
