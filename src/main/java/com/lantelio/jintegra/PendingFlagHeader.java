package com.lantelio.jintegra;

/** Requester of the RPC constants in RpcHeader.hasPendingFlag. */
final class PendingFlagHeader implements RpcConstantsRequester {}
