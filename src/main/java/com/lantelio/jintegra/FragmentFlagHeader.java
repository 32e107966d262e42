package com.lantelio.jintegra;

/** Requester of the RPC constants in RpcHeader.hasObjectUuid. */
final class FragmentFlagHeader implements RpcConstantsRequester {}
