package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: an HRESULT with the source and description of an EXCEPINFO.
 * It is an IOException, since it comes back from a remote call.
 */
public class AutomationException extends IOException {
  private long code;
  private String source;
  private String description;

  public AutomationException(long code) {
    this(code, null);
  }

  public AutomationException(long code, String description) {
    this(code, null, description);
  }

  public AutomationException(long code, String source, String description) {
    // Without a description the message is the code in hex, e.g. "0x80004002"; the description
    // field itself stays null.
    super(description == null ? "0x" + Long.toHexString(code) : description);
    this.code = code;
    this.source = source;
    this.description = description;
  }

  public long getCode() {return code;}
  public String getSource() {return source;}
  public String getDescription() {return description;}

  // the exception as sent back to the caller, keeping its code and texts
  static AutomationException wrap(AutomationException e) {
    // Null and plain instances pass through unchanged. A subclass is copied into a plain one, with
    // the original kept as the cause.
    if (e == null || e.getClass() == AutomationException.class)
      return e;
    AutomationException w = new AutomationException(e.code, e.source, e.description);
    w.initCause(e);
    return w;
  }
}
