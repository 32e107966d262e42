package com.lantelio.jintegra;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM (version 1) in Java: the NEGOTIATE, CHALLENGE and AUTHENTICATE
 * messages of a bind, and the 24-byte LM and NT responses to a challenge.
 * The messages' 8-byte signature is hidden in this package (BindAckPacket
 * and BindPacket write it emptied), so its slot stays zero here.
 */
final class PureAuth extends AuthBase {
    private static final int NEGOTIATE_UNICODE = 0x1;
    private static final int NEGOTIATE_OEM = 0x2;
    private static final int REQUEST_TARGET = 0x4;
    private static final int NEGOTIATE_NTLM = 0x200;
    private static final int NEGOTIATE_ALWAYS_SIGN = 0x8000;
    // the fixed plaintext that the LM hash encrypts
    private static final byte[] LM_MAGIC = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);

    private final AuthInfo info;
    private byte[] challenge;
    private long flags;

    PureAuth(AuthInfo info) {
        this.info = info;
    }

    // NEGOTIATE: signature, type 1, flags, empty domain and workstation
    void write(PacketWriter out) throws IOException {
        // 32 bytes in all: 8 signature, 4 type, 4 flags and two empty 8-byte buffers.
        out.writeBytes(new byte[8], 0, 8, null);
        out.writeLongAsInt(1L, null, null);
        out.writeLongAsInt(NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN, null, null);
        out.writeBytes(new byte[16], 0, 16, null);
    }

    // CHALLENGE: flags at 20, the server challenge at 24
    void read(PacketReader in) throws IOException {
        byte[] token = new byte[in.bytesAvailable()];
        in.readBytes(token, null);
        // Tokens under 32 bytes are rejected before any field is read; the type sits after the
        // 8-byte signature.
        long type = token.length < 32 ? -1L : PacketReader.decodeUInt32(true, token, 8);
        if (type != 2L)
            throw new IOException(Messages.translate(Messages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(type)));
        flags = PacketReader.decodeUInt32(true, token, 20);
        challenge = new byte[8];
        // The challenge is bytes 24 to 31.
        System.arraycopy(token, 24, challenge, 0, 8);
    }

    // AUTHENTICATE: six security buffers and the flags, then domain, user,
    // workstation (UTF-16), LM and NT responses
    void writeBody(PacketWriter out) throws IOException {
        // Needs read to have stored the challenge first; the sixth buffer is always empty.
        byte[][] fields = {
            lmResponseForChallenge(challenge), ntResponseForChallenge(challenge),
            unicode(info.domain), unicode(info.user), unicode(AuthInfo.getLocalName()), new byte[0]};
        // The buffer table lists LM, NT, domain, user, workstation, then the empty one; their data
        // follows in this other order.
        int[] order = {2, 3, 4, 0, 1, 5};
        int[] offsets = new int[fields.length];
        // Data starts after the fixed part: 8 + 4 + 6 * 8 + 4 = 64. Example: domain "AB" (4 bytes)
        // at 64, user "bob" (6 bytes) at 68, workstation at 74.
        int offset = 64;
        for (int i = 0; i < order.length; i++) {
            offsets[order[i]] = offset;
            offset += fields[order[i]].length;
        }
        out.writeBytes(new byte[8], 0, 8, null);
        out.writeLongAsInt(3L, null, null);
        for (int i = 0; i < fields.length; i++) {
            // Length, maximum length (the same) and offset of each buffer.
            out.writeShort(fields[i].length, null, null);
            out.writeShort(fields[i].length, null, null);
            out.writeLongAsInt(offsets[i], null, null);
        }
        // Keeps only these three of the server's flags and always sets UNICODE, matching the
        // UTF-16LE strings.
        out.writeLongAsInt(flags & (NEGOTIATE_UNICODE | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN) | NEGOTIATE_UNICODE, null, null);
        for (int i = 0; i < order.length; i++)
            out.writeBytes(fields[order[i]], 0, fields[order[i]].length, null);
    }

    byte[] ntResponseForChallenge(byte[] challenge) {
        // A null password is treated as empty.
        byte[] password = unicode(info.password);
        MD4Digest md4 = new MD4Digest();
        md4.update(password, 0, password.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return responseFor(hash, challenge);
    }

    byte[] lmResponseForChallenge(byte[] challenge) {
        byte[] password = new byte[14];
        // Upper-cased, one byte per character (others become '?'), truncated or zero-padded to 14
        // bytes, then used as two 7-byte DES keys.
        byte[] upper = (info.password == null ? "" : info.password.toUpperCase()).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(upper, 0, password, 0, Math.min(upper.length, 14));
        byte[] hash = new byte[16];
        System.arraycopy(des(password, 0, LM_MAGIC), 0, hash, 0, 8);
        System.arraycopy(des(password, 7, LM_MAGIC), 0, hash, 8, 8);
        return responseFor(hash, challenge);
    }

    // the 16-byte hash, padded to 21, keys three DES encryptions of the challenge
    private static byte[] responseFor(byte[] hash, byte[] challenge) {
        // The 5 zero bytes after the hash complete three 7-byte keys.
        byte[] keys = new byte[21];
        System.arraycopy(hash, 0, keys, 0, 16);
        byte[] response = new byte[24];
        for (int i = 0; i < 3; i++)
            System.arraycopy(des(keys, 7 * i, challenge), 0, response, 8 * i, 8);
        return response;
    }

    // DES with the 56-bit key at key[offset..offset+7], spread over 8 bytes
    private static byte[] des(byte[] key, int offset, byte[] data) {
        byte[] k = new byte[8];
        long bits = 0;
        for (int i = 0; i < 7; i++)
            bits = bits << 8 | key[offset + i] & 0xFF;
        for (int i = 0; i < 8; i++)
            k[i] = (byte) ((bits >>> (49 - 7 * i)) << 1);
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
            // Without padding, data must hold at least 8 bytes; only the first 8 are encrypted.
            return cipher.doFinal(data, 0, 8);
        } catch (GeneralSecurityException e) {
            // A provider without DES becomes an unchecked failure.
            throw new IllegalStateException(e.toString());
        }
    }

    private static byte[] unicode(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_16LE);
    }
}
