package com.lantelio.jintegra;

/** Requester of the RPC constants in Rpc's static initialiser. */
final class RpcHeaderKey implements RpcConstantsRequester {}
