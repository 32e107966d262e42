package com.lantelio.jintegra;

import java.lang.reflect.Method;

/**
 * One method of a COM interface: its name, the Java parameter types, and
 * its COM parameters, the last of which is the return slot (VT_VOID when void).
 */
final class MemberDesc {
  String name;
  Class[] paramTypes;
  Param[] params;
  /**
   * Not set by the constructor; stays null until something assigns it.
   */
  Method method;

  MemberDesc(String name, Class[] paramTypes, Param[] params) {
    this.name = name;
    this.paramTypes = paramTypes;
    this.params = params;
  }

  public String toString() {return name;}
}
