package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A call at a vtable slot of a remote interface: the Marshaller writes the
 * request (ORPCTHIS and the in parameters) and reads the out parameters;
 * the HRESULT follows them.
 */
final class VtblCall extends Rpc {
    private String name;
    private int slot;
    private Marshaller marshaller;

    VtblCall(String name, int slot, Marshaller marshaller) {
        this.name = name;
        this.slot = slot;
        this.marshaller = marshaller;
    }

    String getMethodName() {return name;}

    int getOpnum() {return slot;}

    void writeBody(PacketWriter packet) throws IOException {
        // The version is set first so buildRequest writes with the current one.
        marshaller.setVersion(majorVersion, minorVersion);
        byte[] request = marshaller.buildRequest().toByteArray();
        packet.writeBytes(request, 0, request.length, null);
    }

    void readBody(PacketReader packet) throws IOException {
        readResponseHeader(packet);
        marshaller.readOutArgs(packet);
        // The HRESULT comes after the out parameters. Only codes with the top bit set throw;
        // success and warning codes pass.
        long hresult = packet.readUnsignedInt(null, null);
        if ((hresult & 0x80000000L) != 0)
            throw new AutomationException(hresult);
    }
}
