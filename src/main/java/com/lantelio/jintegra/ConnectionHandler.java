package com.lantelio.jintegra;

/**
 * Marks the server side's per-connection PDU handler (ConnectionHandler2);
 * not com.lantelio.spi.ConnectionHandler, which hands out such handlers.
 */
interface ConnectionHandler {
}
