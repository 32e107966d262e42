/*
 * Wraps one remote connection point. advise subscribes an event sink through a remote call, finds
 * the local ObjectProxy that will receive the events, links it to the source proxy and files it
 * under the returned cookie; unadvise undoes this. The first construction registers
 * ReplyDispatcher with PDUManagerImpl.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPoint {
    
    private static boolean needsInit = true;
    
    private StdObjRef objRef;
    /**
     * Maps each cookie (a Long) to the ObjectProxy for that subscription.
     */
    private java.util.Hashtable handlers = new java.util.Hashtable();
    
    /**
     * init runs first, so the ReplyDispatcher registration is in place before this object can make
     * any call.
     */
    ConnectionPoint(StdObjRef objRef) throws IOException {
        init();
        this.objRef = objRef;
    }
    
    // Advise on a connection point.
    Long advise(Object sink, Object proxy, AuthInfo authInfo) throws IOException {
        Advise advise = new Advise(sink);
        objRef.call(advise, ComConstants.IID_ICONNECTION_POINT, authInfo);
        Log.log(3, new StringBuffer().append(ConnectionPoint.xorDecode("")).append(advise.getCookie()).append(ConnectionPoint.xorDecode("")).append(advise.status).toString());
        ObjectProxy handler = null;
        // In native mode the handler comes from the NativeObjRef itself; otherwise it is looked up
        // in ExportTable by the reference's local object.
        if (Dispatch.isNativeMode()) {
            handler = ((NativeObjRef)advise.getObjRef()).getObjectProxy();
        } else {
            handler = ExportTable.getProxy(advise.getObjRef().getLocalObject());
        }
        // With no handler, the cookie is not stored and the caller gets an IOException.
        if (handler == null) {
            Log.error(Messages.translate(Messages.CANNOT_FIND_OBJECT_PROXY, advise.getObjRef()));
            throw new IOException(Messages.translate(Messages.CANNOT_FIND_OBJECT_PROXY, advise.getObjRef()));
        }
        handler.setSource(proxy);
        // Hashtable compares Long keys by value, so unadvise can pass a different Long holding the
        // same cookie.
        handlers.put(new Long(advise.getCookie()), handler);
        return new Long(advise.getCookie());
    }
    
    // Cancel advise on a connection point.
    void unadvise(Long cookie, Object proxy, AuthInfo authInfo) throws IOException {
        ObjectProxy handler = null;
        // Native mode finds the handler through the proxy and leaves the cookie's entry in
        // handlers; other modes remove the entry by cookie.
        if (Dispatch.isNativeMode()) {
            handler = NativeObjectProxy.proxyFor(proxy);
        } else {
            handler = (ObjectProxy) handlers.remove(cookie);
        }
        // For an unknown cookie or proxy, the method logs and returns without making any remote
        // call.
        if (handler == null) {
            Log.error(Messages.translate(Messages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, proxy));
            return;
        }
        UnAdvise unAdvise = new UnAdvise(cookie);
        objRef.call(unAdvise, ComConstants.IID_ICONNECTION_POINT, authInfo);
        handler.setSource(null);
    }
    
    // Sends a RemConnPoints request and wraps the returned reference.
    ConnectionPointObject enumConnections(AuthInfo authInfo)  throws IOException {
        RemConnPoints cp = new RemConnPoints();
        objRef.call(cp, ComConstants.IID_ICONNECTION_POINT, authInfo);
        return new ConnectionPointObject(cp.getObjRef(), authInfo);
    }
    
    // Releases the iConnection point IFacePointer.
    void release(AuthInfo authInfo) {
        objRef.release(authInfo);
    }
    
    protected static synchronized void init() {
        // If registration throws, needsInit stays true and the next constructor retries;
        // synchronized keeps two threads from registering at once.
        if (needsInit) {
            try {
                // The ternary stores ReplyDispatcher.class in replyDispatcherClass on first use
                // and reuses it afterwards.
                PDUManagerImpl.register(replyDispatcherClass == null ? replyDispatcherClass = ReplyDispatcher.class : replyDispatcherClass);
                needsInit = false;
            } catch (Exception e) {

            }
        }
    }
    
    static Class replyDispatcherClass;
    
    static Class loadClass(String aClassName) {
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Uses the same XOR scheme as ComConstants.xorDecode, with the keys 87, 106, 95, 15, 8; for
     * example, index 3 uses key 15.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            chars[i] = (char) (chars[i] ^ (switch(i % 5) {
            	case 0 -> 87;
            	case 1 -> 106;
            	case 2 -> 95;
            	case 3 -> 15;
            	default -> 8;
            }));
        }
        return new String(chars);
    }
}
