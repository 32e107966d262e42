package com.lantelio.jintegra;

/**
 * The IEnumConnections of a remote connection point, as returned by
 * IConnectionPoint::EnumConnections.
 */
final class ConnectionPointObject {
    StdObjRef objRef;
    /**
     * The credentials for the calls made through objRef.
     */
    AuthInfo authInfo;

    ConnectionPointObject(StdObjRef objRef, AuthInfo authInfo) {
        this.objRef = objRef;
        this.authInfo = authInfo;
    }
}
