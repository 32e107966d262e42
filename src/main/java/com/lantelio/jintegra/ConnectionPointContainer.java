package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// Access to the connection points.
// A single container of connection points can contain multiple connection points.
class ConnectionPointContainer {
    
    private StdObjRef containerRef;
    
    private Hashtable connectionPoints = new Hashtable();
    
    ConnectionPointContainer(StdObjRef objRef, AuthInfo authInfo) throws IOException {
        containerRef = objRef.queryInterface(ComConstants.IID_ICONNECTION_POINT_CONTAINER, authInfo);
        if (containerRef == null) {
            throw new ClassCastException(Messages.REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER);
        }
    }
    
    ConnectionPoint findConnectionPoint(Uuid iid, AuthInfo authInfo) throws IOException {
        // See if we've cached this connection point.
        ConnectionPoint connectionPoint = (ConnectionPoint)(connectionPoints.get(iid));
        if (connectionPoint != null) {
            return connectionPoint;
        }
        FindConnectionPoint fcp = new FindConnectionPoint(iid);
        containerRef.call(fcp, ComConstants.IID_ICONNECTION_POINT_CONTAINER, authInfo);
        StdObjRef cp = fcp.getConnectionPoint();
        connectionPoint = new ConnectionPoint(cp);
        
        // Cache it.
        connectionPoints.put(iid, connectionPoint);
        return connectionPoint;        
    }
    
    // Release all connection points and the container.
    public void release(AuthInfo authInfo) {
        containerRef.release(authInfo);
        containerRef = null;
        for (Enumeration e = connectionPoints.elements(); e.hasMoreElements(); ) {
            // Release each of the connection points.
            ((ConnectionPoint)e.nextElement()).release(authInfo);
        }
        connectionPoints.clear();
        connectionPoints = null;
    }
    
    // Drops the references to the container and the cached connection points.
    protected void finalize() throws Throwable {
        Log.log(3, ConnectionPointContainer.xorDecode(""));
        super.finalize();
        containerRef = null;
        if (connectionPoints != null) {
            connectionPoints.clear();
            connectionPoints = null;
        }
    }

    private static String xorDecode(String ts) {
        char[] chars = ts.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            chars[i] = (char) (chars[i] ^ (switch(i % 5) {
            	case 0 -> 77;
            	case 1 -> 85;
            	case 2 -> 36;
            	case 3 -> 117;
            	default -> 44;
            }));
        }

        return new String(chars);
    }
}
