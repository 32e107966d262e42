/*
 * Runs a native-library authentication handshake over packets. A negotiate message built by native
 * code is written first. The peer's reply is then read whole into a stored token, which is passed
 * back to native code to build the authenticate message. The three AuthBase hooks map onto these
 * steps in that order. ensureLoaded loads the native library at most once and reports whether
 * loading worked.
 */
package com.lantelio.jintegra;

import java.io.IOException;

public final class NativeAuth extends AuthBase
{
  private static boolean libraryLoaded = false;
  private static boolean libraryAvailable = false;
  public long context;
  private byte[] authToken;

  /**
   * Every instance returns the same hash, which matches equals treating all instances as equal.
   */
  public int hashCode() {
    return decode("").hashCode();
  }

  public boolean equals(Object o) {
    return (o instanceof NativeAuth);
  }

  void sendNegotiate(PacketWriter dst) throws IOException
  {
    dst.begin( decode("") );

    final byte[] negotiate ;
    // A null message from native code counts as an initialisation failure and is raised unchecked
    // rather than as IOException.
    if (( negotiate = getNegociateMessage()) == null) {
      throw new RuntimeException( Messages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES );
    } else {
      dst.writeBytes( negotiate, 0, negotiate.length, decode("") );
    }

    dst.end();
  }

  void readToken(PacketReader src)   throws IOException
  {

    // The buffer is sized to every byte still unread, so the rest of the packet becomes the token.
    authToken = new byte[src.bytesAvailable()];
    src.readBytes( authToken, decode("") );
  }

  void sendAuthenticate(PacketWriter dst)   throws IOException
  {
    dst.begin( decode("") );

    final byte[] authenticate ;
    // This uses the token stored by readToken, so that hook must have run first on this instance.
    if ((authenticate = getAuthenticateMessage( authToken )) == null) {
      throw new RuntimeException( Messages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES );
    } else {
      dst.writeBytes( authenticate, 0, authenticate.length, decode("") );
    }

    dst.end();
  }

  // the token hooks of AuthBase
  void write(PacketWriter dst) throws IOException { sendNegotiate(dst); }
  void read(PacketReader src) throws IOException { readToken(src); }
  void writeBody(PacketWriter dst) throws IOException { sendAuthenticate(dst); }

  native void release();
  native byte[] getNegociateMessage();
  native byte[] getAuthenticateMessage( byte[] authToken );

  static synchronized boolean ensureLoaded()
  {
    if (!libraryLoaded) {
      // The flag is set before the attempt, so a failed load is never retried and later calls just
      // return the cached result.
      libraryLoaded = true;

      try {
        System.loadLibrary( decode("") );
        Log.log( 3, decode("") );
        libraryAvailable = true;
      } catch (Throwable t) {
          Log.log( 1, Messages.translate( Messages.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY, t ) );
      }
    }

    return libraryAvailable;
  }

  public String toString() {
    return decode("");
  }





  // Decodes an XOR-masked string constant.

  private static String decode(final String text)
  {
    // Each char is XORed with one of five masks chosen by its index modulo 5, so applying the
    // method twice gives back the input.
    final char[] chars = text.toCharArray();
    char mask = 0;
    for (int i = 0, len = chars.length; i < len; ++i) {
  switch (i % 5) {
    case 1:
  mask = (char) 0x2c;
  break;
    case 2:
  mask = 0x54;
  break;
    case 3:
  mask = 0x75;
  break;
    case 0:
  mask = 0x19;
  break;
    default:
  mask = 0x2f;
  break;
   }
   chars[i] = (char) (chars[i] ^ mask);
  }
    return new String(chars);
  }
}
