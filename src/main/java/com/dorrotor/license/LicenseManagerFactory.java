package com.dorrotor.license;

public class LicenseManagerFactory {
  private LicenseManagerFactory() {
  }

  // Returns the license manager for the given library name, or null if none matches.
  public static LicenseManager create(String lib) {
    try {
      if (lib.equals(decode(""))) {
        return new JintegraLicenseManager();
      }
    }
    catch (Exception ex) {
      throw new LicenseException(ex.getMessage());
    }
    return null;
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 20;
          break;
        case 1:
          key = 5;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 62;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
