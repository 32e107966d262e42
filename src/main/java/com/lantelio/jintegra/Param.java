package com.lantelio.jintegra;

import java.lang.reflect.Field;

/**
 * One parameter of a COM method, or one field of a structure: its name,
 * VT, direction flags (2 in, 4 out, 8 optional, 16 retval) and the type
 * it is associated with (assocKind is a TKIND; 8 when there is none).
 */
final class Param {
  String name;
  int vt;
  int flags;
  int[] fixedArrayDimensions;
  /**
   * -1 when no parameter gives the array's size.
   */
  int arraySizeParamIndex = -1;
  int assocKind;
  Class assocClass;
  Uuid assocUuid;
  Field field;

  Param(String name, int vt, int flags, int assocKind, Class assocClass, Uuid assocUuid) {
    this.name = name;
    this.vt = vt;
    this.flags = flags;
    this.assocKind = assocKind;
    this.assocClass = assocClass;
    this.assocUuid = assocUuid;
  }

  boolean isIn() {return (flags & 2) != 0;}
  boolean isByRef() {return (flags & 4) != 0;}
  boolean isOmitted() {return (flags & 1) != 0;}
  boolean isRetval() {return (flags & 16) != 0;}
  /**
   * An array either by the VT_ARRAY bit or by fixed dimensions.
   */
  boolean isArray() {return (vt & Variant.VT_ARRAY) != 0 || fixedArrayDimensions != null;}

  // a proxy of the associated class for a reference to a remote object
  Object wrap(StdObjRef objref) {
    try {
      // Needs a public constructor taking Object; any failure, including a null assocClass, falls
      // back to InterfaceDesc.createProxy with assocUuid.
      return assocClass.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {objref});
    } catch (Exception e) {
      return InterfaceDesc.createProxy(objref, assocUuid);
    }
  }

  /**
   * For example "count:3".
   */
  public String toString() {return name + ":" + vt;}
}
