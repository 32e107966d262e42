package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest for the licence dialog, on the JDK's MessageDigest.
 */
class DigestEngine {

    private MessageDigest md5;

    DigestEngine() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5; should it be absent, the failure surfaces
            // unchecked.
            throw new IllegalStateException(e.toString());
        }
    }

    void reset() {
        md5.reset();
    }

    /** Adds the first len bytes of buf. */
    void update(byte[] buf, int len) {
        // Always from offset 0; len must not exceed buf.length.
        md5.update(buf, 0, len);
    }

    /** Returns the 16-byte digest and resets the engine. */
    byte[] digest() {
        return md5.digest();
    }
}
