package com.lantelio.jintegra;

/** Marks the classes that ask for the RPC constants table. */
interface RpcConstantsRequester {}
