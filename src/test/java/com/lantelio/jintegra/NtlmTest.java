/*
 * Checks the NTLM exchange against published NTLMv1 vectors. A CHALLENGE message built by hand is
 * fed to a client authenticator, which then writes its AUTH3 inside a PDU. The server-side parser
 * reads that PDU back, and the test checks domain, user, workstation and both responses. A second
 * test listens on loopback port 139 and expects validate to throw after it has connected, and it
 * is skipped where that port cannot be bound.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Assume;
import org.junit.Test;

public class NtlmTest
{
    // MS-NLMP 4.2.2 (NTLMv1): password "Password", server challenge 0123456789abcdef
    private static final byte[] CHALLENGE = hex("0123456789abcdef");
    private static final byte[] NT_RESPONSE = hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94");
    private static final byte[] LM_RESPONSE = hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13");

    /**
     * Parses two hex digits per byte, so "0123" gives {0x01, 0x23}; an odd final digit is dropped
     * because length / 2 rounds down.
     */
    private static byte[] hex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static PureAuth client() throws IOException
    {
        // The cast holds only if create returns a PureAuth for these credentials; otherwise it
        // throws ClassCastException.
        return (PureAuth) AuthBase.create(new AuthInfo("Domain", "User", "Password"));
    }

    // the client's AUTH3 (after the server's CHALLENGE) as the server side parses it:
    // its responses are the published vectors'
    @Test
    public void auth3ReadsBackOnTheServerSide() throws Exception
    {
        // Written in order: 8 zero bytes at offset 0, type 2 at 8, 8 zero bytes at 12, a flags
        // value at 20, the server challenge at 24, and 8 zero bytes at 32.
        PacketWriter challenge = new PacketWriter(true, null);
        challenge.writeBytes(new byte[8], 0, 8, null);
        challenge.writeLongAsInt(2L, null, null);
        challenge.writeBytes(new byte[8], 0, 8, null);
        challenge.writeLongAsInt(0x8201L, null, null);
        challenge.writeBytes(CHALLENGE, 0, 8, null);
        challenge.writeBytes(new byte[8], 0, 8, null);
        PureAuth auth = client();
        // The challenge must be read before the PDU is written, since the LM and NT responses are
        // computed from it.
        auth.read(new PacketReader(true, new ByteArrayInputStream(challenge.toByteArray()), null));

        PacketWriter out = new PacketWriter(true, null);
        PduMessage sent = new PduMessage(auth, 5L);
        sent.write(out);
        byte[] pdu = out.toByteArray();
        // Every byte after the first 28 of the PDU counts as auth data.
        assertEquals(pdu.length - 28, sent.getAuthLength());

        PacketReader in = new PacketReader(true, new ByteArrayInputStream(pdu), null);
        // RpcHeader consumes the common header from the same reader, and PduMessage then parses
        // the rest.
        PduMessage received = new PduMessage(in, new RpcHeader(in));
        assertEquals("Domain", received.domain);
        assertEquals("User", received.userName);
        // The workstation is the local name, taken from AuthInfo.getLocalName.
        assertEquals(AuthInfo.getLocalName(), received.workstation);
        assertArrayEquals(LM_RESPONSE, received.lmResponse);
        assertArrayEquals(NT_RESPONSE, received.ntResponse);
    }

    // the credential check connects to the NetBIOS session service (the accept
    // times out where it does not), whose called name is hidden
    @Test(timeout = 10000)
    public void validateStopsAtTheHiddenCalledName() throws Exception
    {
        ServerSocket nbt;
        try {
            nbt = new ServerSocket(139, 1, InetAddress.getLoopbackAddress());
            // The five-second accept timeout stays inside the test's ten-second limit.
            nbt.setSoTimeout(5000);
        } catch (IOException e) {
            // assumeNoException marks the test as skipped, not failed, when port 139 is taken or
            // needs privileges.
            Assume.assumeNoException(e);
            return;
        }
        try {
            NTLMAuthenticate.validate("127.0.0.1", "Domain", "User", "Password");
            fail();
        } catch (RuntimeException e) {
            // The accept proves validate really connected; had it not, accept would time out and
            // fail the test.
            nbt.accept().close();
        } finally {
            // Closes the listening socket on every path.
            nbt.close();
        }
    }
}
