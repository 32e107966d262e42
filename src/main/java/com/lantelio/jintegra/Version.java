/*
 * Prints the release title and Java runtime details read from system properties, and exposes the
 * release and root version strings through static getters; every member is static and keeps no
 * state.
 */
package com.lantelio.jintegra;

/**
* Utility to display the name and version of the software release, and Java.
*
* @example java com.lantelio.jintegra.Version
*/
public final class Version {
public static void main(String[] args)
  throws Exception
{
  System.out.println(ReleaseInfo.TITLE);
  System.out.println("");
  // Any Throwable while reading properties, such as a SecurityException from System.getProperties,
  // replaces the remaining detail lines with one fallback message, while lines already printed
  // stay on the output.
  try {
    System.out.println(decodeString ("")+
      Messages.IS+" "+System.getProperties().getProperty(decodeString ("")));
    System.out.println(decodeString ("")+
      Messages.IS+" "+System.getProperties().getProperty(decodeString ("")));
    System.out.println(decodeString ("")+
      Messages.IS+" "+System.getProperties().getProperty(decodeString ("")));
    System.out.println(decodeString ("")
      +System.getProperties().getProperty(decodeString ("")));
    System.out.println(decodeString ("")
      +Messages.IS+" "+
      System.getProperties().getProperty(decodeString (""))
      +""+
      System.getProperties().getProperty(decodeString (""))
      +""+
      System.getProperties().getProperty(decodeString ("")));
  } catch (Throwable t) {
    System.out.println(Messages.CANNOT_GET_JVM_VERSION_INFO);
  }
}
  public static String getVersion() {
    return ReleaseInfo.VERSION;
  }
  public static String getRootVersion() {
    return Messages.ROOT_VERSION;
  }
  /**
   * Each character is XORed with one of five key values chosen by its index modulo 5, so indexes 0
   * and 5 share a key, and the result always has the input's length.
   */
  private static String decodeString ( String codedString)
  {
    char[] chars= codedString.toCharArray ();
    int length= chars.length;
    for (int i= 0; i<length; i++) {
      char codedChar= chars[i];
      int xorValue;
      switch (i%5) {
        case     0:     xorValue  =  (int)0x61;     break;
        case     1:     xorValue  =  (int)0x65;     break;
        case     2:     xorValue  =  (int)0x4b;     break;
        case     3:     xorValue  =  (int)0x18;     break;
        default:     xorValue  =  (int)0x1c;     break;
      }
      int normalValue= codedChar^xorValue;
      chars[i]= (char)normalValue;
    }
    return new String (chars);
  }
}
