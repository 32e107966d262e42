package com.lantelio.jintegra;

/** Requester of the RPC constants in RpcHeader.isLastFragment. */
final class PendingFlagHeader implements RpcConstantsRequester {}
