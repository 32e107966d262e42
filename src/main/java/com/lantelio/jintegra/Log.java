package com.lantelio.jintegra;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The runtime's trace log. Level 1 tells of anomalies, 2 of object life
 * and pings, 3 of the wire; errors are always written. The level and the
 * file come from Settings; without a file the log goes to System.err.
 */
final class Log {
  // read by NTLMAuthenticate; stays 0
  static int flowCounter;

  /**
   * Level and file are read once, when the class loads; later changes to Settings have no effect.
   */
  private static final int level = Settings.getLogLevel();
  private static final PrintStream out = open(Settings.getLogFile());

  private Log() {}

  private static PrintStream open(String file) {
    if (file == null)
      return System.err;
    try {
      // Appends to an existing file. Output is buffered, so lines reach the file only on flush or
      // when the buffer fills.
      return new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true)));
    } catch (Exception e) {
      System.err.println(Messages.translate(Messages.CANNOT_CREATE_LOG_FILE, e));
      // A file that cannot be opened is reported on System.err, and the log falls back to it.
      return System.err;
    }
  }

  private static void write(String msg) {
    // Locked on the stream, so a line never interleaves with a stack trace being printed.
    synchronized (out) {
      out.println(msg);
    }
  }

  static void log(int msgLevel, String msg) {
    // At level 0 only errors are written.
    if (msgLevel <= level)
      write(msg);
  }

  static void log(String msg) {log(1, msg);}
  static void warning(String msg) {log(1, msg);}
  static void logInfo(String msg) {log(2, msg);}
  static void logMessage(String msg) {log(2, msg);}
  static void debug(String msg) {log(3, msg);}
  static void error(String msg) {write(msg);}
  static void logError(String msg) {write(msg);}

  static void printStackTrace(Throwable t) {
    // Stack traces are hidden at level 0, unlike error messages.
    if (level >= 1)
      synchronized (out) {
        t.printStackTrace(out);
      }
  }

  static void flush() {
    out.flush();
  }
}
