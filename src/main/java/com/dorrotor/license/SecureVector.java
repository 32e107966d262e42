/*
 * Wraps a private Vector so each query or addition first checks that the caller-supplied token is
 * a LicenseMarker, throwing a RuntimeException before the vector is touched otherwise. The
 * constructors mirror Vector's capacity options.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

class SecureVector {
    private Vector vector = null;
    
    protected SecureVector() {
        vector = new Vector();
    }
    
    protected SecureVector(int initialCapacity) {
        vector = new Vector(initialCapacity);
    }
    
    protected SecureVector(int initialCapacity, int capacityIncrement) {
        vector = new Vector(initialCapacity,capacityIncrement);
    }

    protected int size(Object l) {
        check(l);
        return vector.size();
    }
    
    protected boolean isEmpty(Object l) {
        check(l);
        return vector.isEmpty();
    }

    protected Enumeration elements(Object l) {
        check(l);
        return vector.elements();
    }
    
    /**
     * The token check runs before the index is used, so a bad token is reported even for an
     * out-of-range index; a valid token with a bad index gets Vector's
     * ArrayIndexOutOfBoundsException.
     */
    protected Object elementAt(Object l, int index) {
        check(l);
        return vector.elementAt(index);
    }
    
    protected void addElement(Object l, Object obj) {
        check(l);
        vector.addElement(obj);
    }


    // Only callers passing a LicenseMarker may access the vector.
    private void check(Object l) {
        // A null token fails instanceof and is rejected like any other non-marker.
        if (!(l instanceof LicenseMarker)) {
            throw new RuntimeException(decode(""));
        }
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 93;
                    break;
            }
            // Each character is XORed with a key chosen by its position modulo 5, so applying
            // decode twice restores the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
