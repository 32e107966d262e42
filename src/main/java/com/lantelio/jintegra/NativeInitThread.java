/*
 * Runs native COM initialisation once on a dedicated daemon thread and lets callers block until it
 * finishes. initializeAndWait starts the worker at most once, under lock. The worker stores the
 * native result in the shared result field, sets the volatile done flag and notifies lock. Later
 * calls see done and return the stored result without locking.
 */
package com.lantelio.jintegra;

public class NativeInitThread implements Runnable
{
  int mode;
  boolean useMta;
  boolean useDcom;
  boolean secure;
  boolean debugMode;
  boolean trace;

  static Object lock = new Object();
  static volatile boolean done = false;

  private NativeInitThread( int mode, boolean useMta, boolean useDcom, boolean secure, boolean debugMode, boolean trace )
  {
    this.mode = mode;
    this.useMta = useMta;
    this.useDcom = useDcom;
    this.secure = secure;
    this.debugMode = debugMode;
    this.trace = trace;
  }

  public void run() {
    try {
      Log.logMessage( decode("") );
      // If this throws, result stays null while done is still set below, so the failure is never
      // retried and every caller gets null.
      result = NativeObjRef.initializeCOM( mode, useMta, useDcom, secure, debugMode, trace );
    } catch (Throwable t) {
      Log.logError( Messages.translate( Messages.ERROR_CALLING_INITIALIZE_COM, t ));
    }

    // done is set before the worker takes lock to notify. A waiter reads done while holding lock
    // and releases it only inside wait, so it cannot miss the notification.
    done = true;
    synchronized (lock) {
      lock.notifyAll();
    }

    // After initialisation the thread stays alive, sleeping, until it is interrupted.
    for (;;) try {
      Thread.sleep( 100000 );
    } catch (InterruptedException ie) {
      break;
    }
  }

  static String initialize( int mode, boolean useMta )
    throws InterruptedException {
    // Shorthand that turns DCOM, security, debug and trace all off.
    return initializeAndWait( mode, useMta, false, false, false, false );
  }

  static String result = null;

  static String initializeAndWait( int mode, boolean useMta, boolean useDcom,
                                 boolean secure, boolean debugMode, boolean trace )
    throws InterruptedException {
    final boolean flag = Dispatch.controlFlag;

    // This path skips locking; because done is volatile, the result written before it is visible
    // here.
    if (done) {
      return result;
    }

    synchronized (lock) {
      // done is rechecked under lock so that two racing callers start only one worker.
      if (!done) {
        Thread t = new Thread( new NativeInitThread( mode, useMta, useDcom, secure, debugMode, trace ) );
        t.setDaemon( true );
        t.setName( decode("") );
        t.start();
        // With the control flag false, the loop checks done and waits on lock until done is set,
        // then exits.
        for (boolean wait = flag;;) {
          if (wait) {
            lock.wait();
            wait = false;
            continue;
          }
          if (!done) {
            wait = true;
            continue;
          }
          if (!flag) {
            break;
          }
          wait = true;
        }
      }

      return result;
    }
  }





  // Decodes an XOR-masked string constant.

  private static String decode(final String text)
  {
    // Each char is XORed with one of five masks chosen by its index modulo 5, so applying the
    // method twice restores the input.
    final char[] chars = text.toCharArray();
    char mask = 0;
    for (int i = 0, len = chars.length; i < len; ++i) {
  switch (i % 5) {
    case 1:
  mask = 0x56;
  break;
    case 2:
  mask = 0xd;
  break;
    case 3:
  mask = 0x3f;
  break;
    case 0:
  mask = 0x22;
  break;
    default:
  mask = 0x60;
  break;
   }
   chars[i] = (char) (chars[i] ^ mask);
  }
    return new String(chars);
  }
}
