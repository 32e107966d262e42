/*
 * Converts between Java values and OLE Automation VARIANTs in NDR. A Variant keeps a label, a VT
 * and a value. vtOf picks the VT for a plain Java value, write lays out a wireVARIANT whose union
 * arm writeValue fills, and read and readValue parse the same layout back. Array values travel as
 * a one-dimension SAFEARRAY through marshalArrayData and readArray. Interface values leave as
 * MInterfacePointers from ExportTable.marshal and come back as the object
 * ExportTable.resolveObject finds, or else as a proxy.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An OLE Automation VARIANT: its type (VT_*) and its Java value, and the
 * NDR form (wireVARIANT, and the SAFEARRAY of one dimension) it travels in.
 */
public class Variant {
  /**
   * VT_ARRAY and VT_BYREF are flag bits ORed onto an element type, so 0x2003 is an array of VT_I4;
   * the code strips them with & ~ before switching on the base type.
   */
  static final int VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5,
    VT_CY = 6, VT_DATE = 7, VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11,
    VT_VARIANT = 12, VT_UNKNOWN = 13, VT_DECIMAL = 14, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18,
    VT_UI4 = 19, VT_I8 = 20, VT_UI8 = 21, VT_INT = 22, VT_UINT = 23, VT_ARRAY = 0x2000,
    VT_BYREF = 0x4000;

  /**
   * Passed to the reader and writer calls and shown by toString and in error messages; write and
   * read take no data from it.
   */
  private String name;
  private int vt;
  private Object value;

  public Variant(String name) {
    this.name = name;
  }

  public Variant(String name, int vt, Object value) {
    this.name = name;
    this.vt = vt;
    this.value = value;
  }

  public int getVT() {return vt;}
  public Object getVARIANT() {return value;}

  public String toString() {return name + "=" + value;}

  // the VT that a Java value travels as in a VARIANT
  static int vtOf(Object v) {
    if (v == null) return VT_EMPTY;
    if (v instanceof Variant) return ((Variant) v).vt;
    if (v instanceof Short) return VT_I2;
    if (v instanceof Integer) return VT_I4;
    if (v instanceof Float) return VT_R4;
    if (v instanceof Double) return VT_R8;
    if (v instanceof Long) return VT_I8;
    if (v instanceof Date) return VT_DATE;
    if (v instanceof String) return VT_BSTR;
    if (v instanceof Boolean) return VT_BOOL;
    if (v instanceof BigDecimal) return VT_DECIMAL;
    if (v instanceof Byte) return VT_UI1;
    if (v instanceof Character) return VT_UI2;
    // Arrays map through their component class, e.g. int[] gives VT_ARRAY | VT_I4 = 0x2003; any
    // other non-array object falls to VT_DISPATCH below.
    if (v.getClass().isArray()) return VT_ARRAY | elementVt(v.getClass().getComponentType());
    return VT_DISPATCH;
  }

  /**
   * Accepts both primitive and boxed component classes; Object and nested arrays become VT_VARIANT
   * so each element carries its own type, and unlisted classes fall to VT_DISPATCH.
   */
  private static int elementVt(Class c) {
    if (c == short.class || c == Short.class) return VT_I2;
    if (c == int.class || c == Integer.class) return VT_I4;
    if (c == float.class || c == Float.class) return VT_R4;
    if (c == double.class || c == Double.class) return VT_R8;
    if (c == long.class || c == Long.class) return VT_I8;
    if (c == boolean.class || c == Boolean.class) return VT_BOOL;
    if (c == byte.class || c == Byte.class) return VT_UI1;
    if (c == String.class) return VT_BSTR;
    if (c == Date.class) return VT_DATE;
    if (c == Object.class || c.isArray()) return VT_VARIANT;
    return VT_DISPATCH;
  }

  /**
   * The reverse mapping, used by readArray to choose the component class: signed and unsigned VTs
   * of one width share a class, VT_CY lands in long, and unknown VTs give Object.
   */
  private static Class elementClass(int vt) {
    switch (vt) {
    case VT_I2: case VT_UI2: return short.class;
    case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_ERROR: return int.class;
    case VT_R4: return float.class;
    case VT_R8: return double.class;
    case VT_CY: case VT_I8: case VT_UI8: return long.class;
    case VT_BOOL: return boolean.class;
    case VT_I1: case VT_UI1: return byte.class;
    case VT_BSTR: return String.class;
    case VT_DATE: return Date.class;
    default: return Object.class;
    }
  }

  /** Writes a VT_EMPTY VARIANT. */
  static void writeEmpty(PacketWriter out) throws IOException {
    new Variant(null).write(out);
  }

  /** Writes the wireVARIANT, 8-aligned, its size in 8-byte units first. */
  void write(PacketWriter out) throws IOException {
    // VT_VARIANT defers to the value: a Variant value gives its own vt and a plain value gets
    // vtOf, so an Integer goes as VT_I4.
    int type = vt == VT_VARIANT ? vtOf(value) : vt;
    Object v = value instanceof Variant ? ((Variant) value).value : value;
    out.writePadding(8);
    // The body is built apart because its length, the clSize, must be written before it; the
    // offset of 4 makes alignment inside the body count that size field.
    PacketWriter body = out.copyStream();
    body.setOffset(4);
    // rpcReserved, then vt, three reserved shorts, and vt again as the 32-bit union discriminant.
    body.writeUnsignedInt(0L, name, null);
    body.writeUnsignedShort(type, name, null);
    body.writeUnsignedShort(0, null, null);
    body.writeUnsignedShort(0, null, null);
    body.writeUnsignedShort(0, null, null);
    body.writeUnsignedInt(type, null, null);
    // A by-reference value writes a non-zero referent id and then the pointed-to data; VT_BYREF |
    // VT_VARIANT recurses into a complete nested wireVARIANT.
    if ((type & VT_BYREF) != 0) {
      body.writeUnsignedInt(body.nextReferentId(), null, null);
      if ((type & ~VT_BYREF) == VT_VARIANT)
        new Variant(name, VT_VARIANT, v).write(body);
      else
        writeValue(body, type & ~VT_BYREF, v);
    } else
      writeValue(body, type, v);
    byte[] bytes = body.toByteArray();
    // clSize counts 8-byte units over the body plus the 4-byte size field, rounded up: a 20-byte
    // body gives (20 + 4 + 7) / 8 = 3.
    out.writeUnsignedInt((bytes.length + 4 + 7) / 8, name, null);
    out.writeBytes(bytes, 0, bytes.length, null);
  }

  /**
   * Writes only the union arm; array types go through a temporary Variant so marshalArray sees the
   * full array VT.
   */
  private void writeValue(PacketWriter out, int type, Object v) throws IOException {
    if ((type & VT_ARRAY) != 0) {
      new Variant(name, type, v).marshalArray(out, name);
      return;
    }
    switch (type) {
    case VT_EMPTY: case VT_NULL: return;
    case VT_I2: case VT_UI2:
      out.writeShort(v instanceof Character ? ((Character) v).charValue() : ((Number) v).shortValue(), name, null);
      return;
    case VT_BOOL: out.writeShort(Boolean.TRUE.equals(v) ? -1 : 0, name, null); return;
    case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_ERROR:
      out.writeLongAsInt(((Number) v).longValue(), name, null);
      return;
    case VT_R4: out.writeFloat(((Number) v).floatValue(), name, null); return;
    case VT_R8: out.writePadding(8); out.writeDouble(((Number) v).doubleValue(), name, null); return;
    case VT_DATE: out.writePadding(8); out.writeDate((Date) v, name); return;
    case VT_CY: case VT_I8: case VT_UI8: out.writeAlignedLongField(((Number) v).longValue(), name, null); return;
    case VT_I1: case VT_UI1: out.writeByte(((Number) v).byteValue(), name, null); return;
    case VT_DECIMAL: out.writeDecimal((BigDecimal) v, name); return;
    case VT_BSTR:
      // A null string writes a zero pointer and nothing after it; otherwise a fresh referent id is
      // followed by the conformant string.
      out.writeUnsignedInt(v == null ? 0L : out.nextReferentId(), name, null);
      if (v != null) out.writeConformantString((String) v, name);
      return;
    case VT_DISPATCH: case VT_UNKNOWN:
      // Zero for a null interface, else a referent id and the MInterfacePointer that
      // ExportTable.marshal gives for IDispatch or IUnknown.
      out.writeUnsignedInt(v == null ? 0L : out.nextReferentId(), name, null);
      if (v != null) {
        Uuid iid = type == VT_DISPATCH ? ComConstants.IID_IDISPATCH : ComConstants.IID_IUNKNOWN;
        ExportTable.marshal(v, iid, null).writeTo(out, iid, false);
      }
      return;
    default:
      throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(type)));
    }
  }

  /** Reads a wireVARIANT into this Variant. */
  void read(PacketReader in) throws IOException {
    // Mirrors write: clSize and rpcReserved are read and ignored, vt replaces this Variant's type,
    // and the union arm follows the reserved shorts and the discriminant.
    in.alignTo(8);
    in.readUnsignedInt(name, null);
    in.readUnsignedInt(null, null);
    vt = in.readUnsignedShort(name, null);
    in.readUnsignedShort(null, null);
    in.readUnsignedShort(null, null);
    in.readUnsignedShort(null, null);
    in.readUnsignedInt(null, null);
    // The referent id is discarded; for a VARIANT behind the pointer only the nested value is
    // kept, while vt still carries the VT_BYREF bit.
    if ((vt & VT_BYREF) != 0) {
      in.readUnsignedInt(null, null);
      if ((vt & ~VT_BYREF) == VT_VARIANT) {
        Variant inner = new Variant(name);
        inner.read(in);
        value = inner.value;
      } else
        value = readValue(in, vt & ~VT_BYREF);
    } else
      value = readValue(in, vt);
  }

  private Object readValue(PacketReader in, int type) throws IOException {
    if ((type & VT_ARRAY) != 0)
      return in.readUnsignedInt(null, null) == 0 ? null : readArray(in, type);
    switch (type) {
    case VT_EMPTY: case VT_NULL: return null;
    case VT_I2: case VT_UI2: return Short.valueOf(in.readShort(null, name));
    case VT_BOOL: return Boolean.valueOf(in.readShort(null, name) != 0);
    case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: return Integer.valueOf(in.readInt(null, name));
    // VT_ERROR comes back as an unsigned Long, so an HRESULT with the top bit set stays positive:
    // 0x80004005 gives 2147500037.
    case VT_ERROR: return Long.valueOf(in.readUnsignedInt(null, name));
    case VT_R4: return Float.valueOf(in.readFloat(null, name));
    case VT_R8: in.alignTo(8); return Double.valueOf(in.readDouble(null, name));
    case VT_DATE: in.alignTo(8); return in.readDate(name);
    case VT_CY: case VT_I8: case VT_UI8: return Long.valueOf(in.readAlignedLong(null, name));
    // Both one-byte types become a signed Byte, so an unsigned 200 reads back as -56.
    case VT_I1: case VT_UI1: return Byte.valueOf((byte) in.readUnsignedByte(null, name));
    case VT_DECIMAL: return in.readDecimal(name);
    case VT_BSTR:
      return in.readUnsignedInt(null, name) == 0 ? null : in.readNullTerminatedWideString(name);
    case VT_DISPATCH: case VT_UNKNOWN:
      if (in.readUnsignedInt(null, name) == 0)
        return null;
      // The value resolves to the local Java object when ExportTable.resolveObject finds one, else
      // to a proxy for the iid named in the OBJREF.
      StdObjRef objref = new StdObjRef(false, in);
      Object local = ExportTable.resolveObject(objref);
      return local != null ? local : InterfaceDesc.createProxy(objref, objref.iid);
    default:
      throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(type)));
    }
  }

  // SAFEARRAY type of the union arm, and the FADF_* features, for an element VT
  private static int sfType(int evt) {
    // Groups element VTs by width for the SAFEARRAY arm: pointer types keep their own arm, one-,
    // two- and eight-byte types share VT_I1, VT_I2 and VT_I8, and everything else, VT_R4 included,
    // uses VT_I4.
    switch (evt) {
    case VT_BSTR: case VT_DISPATCH: case VT_UNKNOWN: case VT_VARIANT: return evt;
    case VT_I1: case VT_UI1: return VT_I1;
    case VT_I2: case VT_UI2: case VT_BOOL: return VT_I2;
    case VT_R8: case VT_DATE: case VT_CY: case VT_I8: case VT_UI8: return VT_I8;
    default: return VT_I4;
    }
  }

  private static int elementSize(int sf) {
    switch (sf) {
    case VT_I1: return 1;
    case VT_I2: return 2;
    case VT_I8: return 8;
    case VT_VARIANT: return 16;
    default: return 4;
    }
  }

  /** Writes a pointer to the SAFEARRAY of this Variant's array value. */
  void marshalArray(PacketWriter out, String label) throws IOException {
    out.writeUnsignedInt(value == null ? 0L : out.nextReferentId(), label, null);
    if (value != null)
      marshalArrayData(out, label);
  }

  /** Writes the SAFEARRAY (one dimension) of this Variant's array value. */
  void marshalArrayData(PacketWriter out, String label) throws IOException {
    int evt = vt & ~(VT_ARRAY | VT_BYREF);
    int sf = sfType(evt);
    int count = Array.getLength(value);
    // The feature word depends only on the arm: one value for each pointer arm and one shared by
    // all fixed-size arms.
    int features = sf == VT_BSTR ? 0x100 : sf == VT_UNKNOWN ? 0x200 : sf == VT_DISPATCH ? 0x400 : sf == VT_VARIANT ? 0x800 : 0x80;
    out.begin(label);
    // Header in order: the conformance count for one bound, cDims 1, the features, the element
    // size, cLocks 0 and the arm discriminant.
    out.writeUnsignedInt(1L, null, null);
    out.writeUnsignedShort(1, null, null);
    out.writeUnsignedShort(features, null, null);
    out.writeUnsignedInt(elementSize(sf), null, null);
    out.writeUnsignedInt(0L, null, null);
    out.writeUnsignedInt(sf, null, null);
    // The arm's element count and data pointer, then the single bound of count elements from lower
    // bound 0, then the conformant count of the data.
    out.writeUnsignedInt(count, null, null);
    out.writeUnsignedInt(out.nextReferentId(), null, null);
    out.writeUnsignedInt(count, null, null);
    out.writeUnsignedInt(0L, null, null);
    out.writeUnsignedInt(count, null, null);
    // First pass: pointer arms write one referent id each, zero for a null string or interface but
    // always non-zero for VARIANTs, since a null element becomes a VT_EMPTY VARIANT; fixed arms
    // write each value inline.
    for (int i = 0; i < count; i++) {
      Object e = Array.get(value, i);
      if (sf == VT_BSTR || sf == VT_DISPATCH || sf == VT_UNKNOWN || sf == VT_VARIANT)
        out.writeUnsignedInt(e == null && sf != VT_VARIANT ? 0L : out.nextReferentId(), null, null);
      else
        writeValue(out, evt, e);
    }
    // Second pass: the deferred data in the same order as the ids, with nothing for elements whose
    // id was zero.
    for (int i = 0; i < count; i++) {
      Object e = Array.get(value, i);
      if (sf == VT_VARIANT)
        new Variant(label, VT_VARIANT, e).write(out);
      else if (sf == VT_BSTR && e != null)
        out.writeConformantString((String) e, label);
      else if ((sf == VT_DISPATCH || sf == VT_UNKNOWN) && e != null)
        ExportTable.marshal(e, sf == VT_DISPATCH ? ComConstants.IID_IDISPATCH : ComConstants.IID_IUNKNOWN, null)
          .writeTo(out, sf == VT_DISPATCH ? ComConstants.IID_IDISPATCH : ComConstants.IID_IUNKNOWN, false);
    }
    out.end();
  }

  /** Reads a SAFEARRAY (after its pointer) into a Java array for the element VT in vt. */
  Object readArray(PacketReader in, int vt) throws IOException {
    in.begin(name);
    in.readUnsignedInt(null, null);
    int dims = in.readUnsignedShort(null, null);
    if (dims != 1)
      throw new RuntimeException(Messages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
    in.readUnsignedShort(null, null);
    in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    int sf = (int) in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    in.readUnsignedInt(null, null);
    int count = (int) in.readUnsignedInt(null, null);
    in.readInt(null, null);
    int size = (int) in.readUnsignedInt(null, null);
    // The conformant size must equal the bound's element count, else the read fails with the label
    // as its message.
    if (size != count)
      throw new IOException(name);
    int evt = vt & ~(VT_ARRAY | VT_BYREF);
    // For VARIANT or unspecified element types the arm decides: VT_I1 gives bytes, VT_I2 shorts,
    // VT_I4 ints and VT_I8 doubles, so a VT_BOOL array arrives as short[] and one of longs as
    // double[].
    if (evt == VT_VARIANT || evt == VT_EMPTY)
      evt = sf == VT_I1 ? VT_UI1 : sf == VT_I2 ? VT_I2 : sf == VT_I8 ? VT_R8 : sf == VT_I4 ? VT_I4 : sf;
    Object result = Array.newInstance(sf == VT_VARIANT ? Object.class : elementClass(evt), count);
    boolean pointers = sf == VT_BSTR || sf == VT_DISPATCH || sf == VT_UNKNOWN || sf == VT_VARIANT;
    // Referent ids from the first pass; a zero id skips that element in the second pass and leaves
    // it null.
    long[] ids = new long[count];
    for (int i = 0; i < count; i++) {
      if (pointers)
        ids[i] = in.readUnsignedInt(null, null);
      else
        Array.set(result, i, readValue(in, evt));
    }
    for (int i = 0; pointers && i < count; i++) {
      if (ids[i] == 0)
        continue;
      if (sf == VT_VARIANT) {
        Variant v = new Variant(name);
        v.read(in);
        Array.set(result, i, v.value);
      } else if (sf == VT_BSTR)
        Array.set(result, i, in.readNullTerminatedWideString(name));
      else {
        StdObjRef objref = new StdObjRef(false, in);
        Object local = ExportTable.resolveObject(objref);
        Array.set(result, i, local != null ? local : InterfaceDesc.createProxy(objref, objref.iid));
      }
    }
    in.end();
    return result;
  }

  /** Copies an array into a new one of the given component type, converting numbers. */
  static Object coerceArray(Object array, Class componentType) {
    // Numbers convert through the target's Number accessor, e.g. a Double 3.7 into int.class
    // becomes 3; nested arrays recurse when the target component is an array; other elements, and
    // numbers bound for Object, Number or an unlisted type, are stored unchanged.
    int n = Array.getLength(array);
    Object result = Array.newInstance(componentType, n);
    for (int i = 0; i < n; i++) {
      Object e = Array.get(array, i);
      if (e instanceof Number && componentType != Object.class && componentType != Number.class) {
        Number num = (Number) e;
        if (componentType == int.class || componentType == Integer.class) e = Integer.valueOf(num.intValue());
        else if (componentType == short.class || componentType == Short.class) e = Short.valueOf(num.shortValue());
        else if (componentType == long.class || componentType == Long.class) e = Long.valueOf(num.longValue());
        else if (componentType == float.class || componentType == Float.class) e = Float.valueOf(num.floatValue());
        else if (componentType == double.class || componentType == Double.class) e = Double.valueOf(num.doubleValue());
        else if (componentType == byte.class || componentType == Byte.class) e = Byte.valueOf(num.byteValue());
      } else if (e != null && e.getClass().isArray() && componentType.isArray())
        e = coerceArray(e, componentType.getComponentType());
      Array.set(result, i, e);
    }
    return result;
  }
}
