/*
 * Builds, and caches once per class, the layout used to marshal a Java class as a COM structure.
 * describe is the entry point: the first call for a class reflects over its fields into Params,
 * and later calls return the stored StructDesc. alignment then takes the largest of Marshaller's
 * per-field alignments over those Params.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The layout of a Java class marshalled as a COM structure: its public
 * instance fields, in declaration order, each a Param.
 */
final class StructDesc {
  /**
   * Keyed by Class, and only read or written inside the synchronized describe.
   */
  private static Hashtable descs = new Hashtable();

  Param[] fields;
  Object targetClass;

  private StructDesc(Class c) {
    targetClass = c;
    Vector v = new Vector();
    Field[] fs = c.getFields();
    for (int i = 0; i < fs.length; i++) {
      if (Modifier.isStatic(fs[i].getModifiers()))
        continue;
      Class t = fs[i].getType();
      boolean array = t.isArray();
      Class e = array ? t.getComponentType() : t;
      // Primitives, String, Date and Object take the VT that Variant.vtOf gives a sample value,
      // e.g. int gives VT_I4 and Object gives VT_VARIANT; every other type gets 36.
      int vt = e.isPrimitive() || e == String.class || e == java.util.Date.class || e == Object.class
        ? Variant.vtOf(primitiveSample(e)) : 36;
      // Array fields add VT_ARRAY to the element's VT, and for 36 the element class itself goes
      // into the Param.
      Param p = new Param(fs[i].getName(), array ? vt | Variant.VT_ARRAY : vt, 2, vt == 36 ? 1 : 8, vt == 36 ? e : null, null);
      p.field = fs[i];
      v.addElement(p);
    }
    fields = new Param[v.size()];
    v.copyInto(fields);
  }

  private static Object primitiveSample(Class c) {
    if (c == int.class) return Integer.valueOf(0);
    if (c == short.class) return Short.valueOf((short) 0);
    if (c == long.class) return Long.valueOf(0);
    if (c == float.class) return Float.valueOf(0);
    if (c == double.class) return Double.valueOf(0);
    if (c == boolean.class) return Boolean.FALSE;
    if (c == byte.class) return Byte.valueOf((byte) 0);
    if (c == char.class) return Character.valueOf(' ');
    if (c == String.class) return "";
    if (c == java.util.Date.class) return new java.util.Date();
    return new Variant(null, Variant.VT_VARIANT, null);
  }

  static synchronized StructDesc describe(Class c) {
    StructDesc sd = (StructDesc) descs.get(c);
    if (sd == null)
      descs.put(c, sd = new StructDesc(c));
    return sd;
  }

  /** The largest alignment of the fields. */
  int alignment() {
    // Starts at 1, so a class with no public instance fields reports 1.
    int a = 1;
    for (int i = 0; i < fields.length; i++)
      a = Math.max(a, Marshaller.alignmentOf(fields[i]));
    return a;
  }

  static int alignmentOf(Class c) {
    return describe(c).alignment();
  }

  public String toString() {return String.valueOf(targetClass);}
}
