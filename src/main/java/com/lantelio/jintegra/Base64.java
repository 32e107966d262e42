package com.lantelio.jintegra;

/**
 * Base64 text of bytes, for monikers (java.util.Base64 underneath).
 */
final class Base64 {
  private Base64() {}

  static String encode(byte[] bytes) {
    // Standard alphabet with padding and no line breaks; a null array throws NullPointerException.
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
