/*
 * Carries out the Advise call. The constructor marshals the sink as IUnknown. writeBody sends the
 * request header, a referent id and that reference. readBody reads back the cookie, then an
 * HRESULT status.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IConnectionPoint::Advise (opnum 5): hands a sink, exported from here,
 * to a remote connection point, which answers with a cookie.
 */
class Advise extends Rpc {
    private StdObjRef objRef;
    private long cookie;
    long status;

    Advise(Object sink) throws IOException {
        objRef = ExportTable.marshal(sink, ComConstants.IID_IUNKNOWN, null);
    }

    StdObjRef getObjRef() {return objRef;}

    long getCookie() {return cookie;}

    String getMethodName() {return "Advise";}

    int getOpnum() {return 5;}

    void writeBody(PacketWriter packet) throws IOException {
        packet.beginStruct(null);
        this.writeHeader(packet);
        // The referent id comes before the object reference, as NDR encodes a non-null pointer.
        packet.writeUnsignedInt(packet.nextReferentId(), null, null);
        objRef.writeTo(packet, ComConstants.IID_IUNKNOWN, false);
        packet.endStruct();
    }

    void readBody(PacketReader packet) throws IOException {
        packet.beginStruct(null);
        this.readResponseHeader(packet);
        cookie = packet.readUnsignedInt(null, null);
        status = packet.readUnsignedInt(null, null);
        packet.endStruct();
        // A nonzero status is thrown only after endStruct, so the trace nesting is already closed.
        // getCookie holds a real cookie only when readBody returned normally.
        if (status != 0)
            throw new AutomationException(status);
    }
}
