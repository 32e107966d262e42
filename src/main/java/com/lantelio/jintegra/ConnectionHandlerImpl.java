/*
 * Holds process-wide connection settings. Once, it hooks into the PDUManager found through Manager
 * and registers an instance whose newConnection wraps each connection it is handed in a
 * ConnectionHandler2. init must run before the local host, port and string-binding values are
 * filled in.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

class ConnectionHandlerImpl implements ConnectionHandler
{
  private static String[] stringBindings;
  private static String[] localHosts;
  private static int localPort;
  static boolean initialized = false;
  static Class managerClass = null;
  static Class handlerClass = null;

  public static void setLocalHosts(String[] hosts)
  {
    localHosts = hosts;
  }

  public static void setLocalPort(int port) {
    localPort = port;
  }

  public static String[] getLocalHosts()
  {
    return localHosts;
  }

  public static int getLocalPort()
  {
    return localPort;
  }

  public static String[] getStringBindings()
  {
    return stringBindings;
  }

  public PDUFeedable newConnection(OutputStream outputStream, InetAddress remoteIpAddress, int remotePort) {
    // Reads the static host and port values current at the time of the call, so the setters affect
    // only connections created afterwards.
    return new ConnectionHandler2(outputStream, localHosts, localPort, remoteIpAddress, remotePort);
  }

  /**
   * Synchronized and guarded by the flag, so repeated or concurrent calls set up only once. The
   * flag is set last, so if any step throws, a later call runs the whole setup again.
   */
  static synchronized void init(int timeout) {
    if (initialized) {
      return;
    }
    PDUManager manager = (PDUManager)Manager.get(ConnectionHandlerImpl.class, PDUManager.class);

    if (manager == null) {
      throw new RuntimeException(Messages.NO_SPI_DES);
    }
    manager.init(timeout);
    localHosts = manager.getLocalHostNames();
    localPort = manager.getLocalPort();
    manager.registerConnectionHandler(new ConnectionHandlerImpl());

    // One binding per local host name, built from that host and the shared port. setLocalHosts and
    // setLocalPort do not rebuild this array.
    stringBindings = new String[localHosts.length];
    for (int i = 0; i < localHosts.length; i++) {
      stringBindings[i] = new StringBuffer().append(localHosts[i]).append("").append(localPort).append("").toString();
    }

    ConnectionPool.initialize();
    initialized = true;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error that carries the same message, so callers need
      // not declare it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * XOR decoder with its own five constants, chosen by index modulo 5.
   */
  private static String decodeString(String str) {
    char aChar;
    int aInt;
    char[] aChar1 = str.toCharArray();
    int length = aChar1.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5)
      {
      case 0:
        aChar = aChar1[i];
        aInt = '4';
        break;
      case 1:
        aChar = aChar1[i];
        aInt = 'B';
        break;
      case 2:
        aChar = aChar1[i];
        aInt = 'f';
        break;
      case 3:
        aChar = aChar1[i];
        aInt = '-';
        break;
      default:
        aChar = aChar1[i];
        aInt = '1';
      }
      aChar1[i] = ((char)(aChar ^ aInt));
    }
    return new String(aChar1);
  }
}
