/*
 * Starts COM support for an in-process JVM. init can redirect standard output and error to a log
 * file, then loads the native library and initialises COM with flags from Settings. It then either
 * registers the JVM under a prog id itself or runs a static String[] method of a named entry class
 * on a daemon thread. getThunkForJvm runs init, makes sure a JVM exists for the prog id, and then
 * asks NativeObjectProxy for a thunk. Every entry point is synchronized on the class, and
 * awaitJvm's wait releases that monitor so the entry thread can notify.
 */
package com.lantelio.jintegra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class NativeInitInproc implements Runnable
{
  static boolean initRequested = false;
  private Method entryMethod;
  String[] userArgs;

  private static native String initializeCOM(
    boolean multithread, boolean enableDistributedCom, boolean enableSecurity );

  private NativeInitInproc( Method entryMethod, String[] args )
  {
    this.entryMethod = entryMethod;
    this.userArgs = args;
  }

  /**
   * The method is invoked with a null target, so it must be static. Any failure, including an
   * exception it throws and reflection wraps, is logged, kept in entryError and broadcast so
   * awaitJvm stops waiting.
   */
  public void run() {
    try {
      entryMethod.invoke( null, new Object[] { userArgs } );
    } catch (Throwable t) {
      Log.log( 3, new StringBuffer().append( decode("") )
        .append( t ).append( decode("") ).append( userArgs )
        .toString() );
      entryError = t;
      notifyWaiters();
    }
  }

  // Blocks until a JVM has been registered under prog_id, or the entry method has failed.
  static synchronized void awaitJvm( String prog_id )
  {
    Log.log( 3, new StringBuffer().append( decode("") )
      .append( prog_id ).append( decode("") ).toString() );

    // Dispatch.controlFlag decides whether the first pass waits before checking. Each check runs
    // while holding the class monitor, and wait releases it so run can notify. An interrupt only
    // ends the current wait and leads to a fresh check.
    for (boolean wait=Dispatch.controlFlag;;) {
      if (wait) try {
        NativeInitInproc.class.wait();
        wait = false;
      } catch (InterruptedException ie) {
        // ignore
        wait = false;
        continue;
      } else {
        if (Jvm.lookup( prog_id ) != null) {
          return;
        }
        // A recorded entry failure ends the wait with an unchecked exception wrapping it; a
        // registered JVM wins when both hold.
        if (entryError != null) {
          throw new RuntimeException( entryError );
        }

        wait = true;
        continue;
      }
    }
  }

  static synchronized void notifyWaiters()
  {
    NativeInitInproc.class.notifyAll();
  }

  static Class lockClass;

  public static synchronized long getThunkForJvm( String preinit, String prog_id )
  {
    try {
      // preinit serves as init's entry specification, and init returns early after its first call,
      // so only the first call starts anything.
      init( preinit, prog_id, null );

      if (Jvm.lookup( prog_id ) == null) {
        // With no entry specification the JVM is registered here directly; otherwise this blocks
        // until the prog id shows up or the entry method fails.
        if (preinit == null || preinit.length() == 0) {
          Jvm.register( prog_id );

          if (Dispatch.controlFlag) {
            awaitJvm( prog_id );
          }
        } else {
          awaitJvm( prog_id );
        }
        Jvm.lookup( prog_id );
      }

      final long thunk = NativeObjectProxy.thunkFor
        ( Jvm.current(), decode("") );

      Log.flush();
      return thunk;
    } catch (Throwable t) {
      final StringWriter sw = new StringWriter();
      final PrintWriter   w = new PrintWriter( sw );
      t.printStackTrace( w );
      Log.log( 3, sw.toString() );
      return 0L;
    }
  }

  public static synchronized String init( final String entryMethod, final String prog_id ) {
    return init( entryMethod, prog_id, null );
  }





  public static synchronized String init( String entryMethod, String prog_id, String logFile )  {
    final boolean awaitEventQueue = Dispatch.controlFlag;

    // Redirection happens on every call with a non-blank path, before the initialized check. If
    // the file cannot be opened, the streams stay as they were.
    if (logFile != null && logFile.trim().length() != 0) {
      try {
        PrintStream logStream = new PrintStream( new FileOutputStream( logFile ) );
        System.setOut( logStream );
        System.setErr( logStream );
      } catch (IOException ioe) {
        // ignore
      }
    }

    // initRequested records the call even when init returns early. initialized makes later calls
    // skip loading and COM setup.
    initRequested = true;
    if (initialized) return decode("");
    initialized = true;

    Log.log( 3, decode("") );

    try {
      final boolean useMultithread    = Settings.useMultithread();
      final boolean useDcomNet        = Settings.useDcomNet();
      final boolean useDcomSecure     = Settings.useDcomSecure();

      // This is an optional static call made through reflection. Any failure, such as a missing
      // class, is ignored and startup goes on.
      try {
        Class.forName( decode("") )
          .getMethod( decode("") ).invoke( null );
        Log.log( 3, decode("") );
      } catch (Throwable throwable) {
        ;
      }

      System.loadLibrary( decode("") );
      String jintegraVersion = initializeCOM( useMultithread, useDcomNet, useDcomSecure );
      // A null version string from the native layer means COM setup failed, so init returns null
      // without starting an entry method.
      if (jintegraVersion == null) {
        Log.logError( Messages.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY );
        Log.flush();
        return null;
      } else {
        Log.log( 3, jintegraVersion );
      }

      startEntry: {
        // With no entry specification the prog id is registered here, and when the control flag is
        // false nothing more is started.
        if (entryMethod == null || entryMethod.length() == 0) {
          Jvm.register( prog_id );

          if (!awaitEventQueue) {
            break startEntry;
          }
        }

        Vector params = new Vector();
        // The specification is split on whitespace. The first token names the entry class and the
        // rest become its arguments, so "Foo a b" calls Foo's method with {"a", "b"}.
        StringTokenizer st = new StringTokenizer( entryMethod );
        String entryClassName = st.nextToken();

        // Collect the remaining tokens as arguments, then start the entry method.
        for (boolean loop=!awaitEventQueue;;) {
          if (loop) {
            if (st.hasMoreTokens()) {
              loop = false;
              continue;
            }

            if (!awaitEventQueue) {
              String[] userArgs = new String[ params.size() ];

              int count = 0;
              for (Enumeration e = params.elements(); e.hasMoreElements(); ) {
                userArgs[count++] = new StringBuffer()
                  .append( e.nextElement() ).append( "" ).toString();
              }

              final Method method = Class.forName( entryClassName ).getMethod
                ( decode(""), String[].class );

              // Start a thread for the entry method.
              Thread t = new Thread( new NativeInitInproc( method, userArgs ), decode("") );
              // As a daemon, the entry thread does not by itself keep the JVM alive.
              t.setDaemon( true );
              t.start();

              awaitJvm( prog_id );
              break;
            }
          }

          params.addElement( st.nextElement() );
          loop = true;
        }
      }

      Log.flush();
      return new StringBuffer().append( decode("") ).append( jintegraVersion ).toString();
    } catch (Throwable t) {
      Log.logError( Messages.translate( Messages.INITIALIZE_FAILED, t ));
      Log.flush();
      return null;
    }
  }

  private static boolean initialized;
  // set when the entry method fails, so that init stops waiting for its JVM
  private static Throwable entryError;

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError with the same message.
   */
  static Class loadClass( String className )
  {
    try {
      return Class.forName( className );
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError( cnfe.getMessage() );
    }
  }

  // Cached parameter type of the entry method.
  static Class entryParamClass;

  private static String decode(final String text)
  {
    // Each char is XORed with one of five masks chosen by its index modulo 5, so applying the
    // method twice restores the input.
    final char[] chars = text.toCharArray();
    char mask = 0;
    for (int i = 0, len = chars.length; i < len; ++i) {
  switch (i % 5) {
    case 1:
  mask = 0x3c;
  break;
    case 2:
  mask = 0x6b;
  break;
    case 3:
  mask = 0x78;
  break;
    case 0:
  mask = 0x2;
  break;
    default:
  mask = 0x11;
  break;
   }
   chars[i] = (char) (chars[i] ^ mask);
  }
    return new String(chars);
  }
}
