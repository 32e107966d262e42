/*
 * Converts the arguments and results of an interface member call between Java objects and packets,
 * in both directions. Each parameter goes through two passes. The first pass handles inline values
 * and pointer ids, and the second handles the data those pointers refer to (strings, object
 * references, variants). On reads, pendingIds carries the ids from the first pass to the second in
 * FIFO order. A caller uses setUuid, setVersion, buildRequest and then readOutArgs; the receiving
 * side uses readArgs and then writeArgs.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class Marshaller {

    /**
     * Describes the called member. readArgs sizes args as params.length-1, so the last param is
     * the return slot there.
     */
    MemberDesc memberDesc;
    /**
     * Written into the request header by buildRequest; only setUuid assigns it, and the iid given
     * to the first constructor is used just for the member lookup.
     */
    Uuid iid;
    /**
     * Indexed by parameter position; by-reference entries are one-element holder arrays whose
     * element 0 is read on writes and filled by readOutArgs.
     */
    Object[] args;
    /**
     * Must be set nonzero through setVersion before buildRequest, which throws on zero.
     */
    int majorVersion = 0;
    int minorVersion = 0;
    static volatile int counter;
    /**
     * Source for every read helper; readArgs and readOutArgs assign it before reading.
     */
    PacketReader channel;
    /**
     * Chooses which half of a value writeValue, writeStruct, readStruct and readNamedValue handle;
     * writeParam and readParam set it true at the start and false before the second sweep.
     */
    boolean firstPass;
    /**
     * FIFO of pointer ids queued during a first pass and removed from the front in the second, so
     * both passes must visit pointer values in the same order; leftovers after a full read cause
     * an exception.
     */
    Vector pendingIds = new Vector();
    static Class enumerationHolderClass;

    /**
     * Looks the member up from interface id and member id; the caller's args array is kept, not
     * copied.
     */
    Marshaller(Uuid iid, int memid, Object[] args) throws IOException, AutomationException {
	memberDesc = InterfaceDesc.findMember(iid, memid);
	Log.log(3, decode("") + memberDesc);
	this.args = args;
    }

    Marshaller(MemberDesc md) throws IOException, AutomationException {
	memberDesc = md;
	Log.log(3, decode("") + memberDesc);
    }

    void setUuid(Uuid uuid) {
	iid = uuid;
    }

    String getName() {
	return memberDesc.name;
    }

    void setVersion(int major, int minor) {
	majorVersion = major;
	minorVersion = minor;
    }

    /**
     * Leaves memberDesc null, so only methods that do not touch it can be used on this instance.
     */
    Marshaller(PacketReader in) {
	channel = in;
    }

    /**
     * Builds a fresh args array one shorter than params and keeps any earlier values up to the
     * shorter length. Params that are not inbound get an empty holder. Inbound ones are read,
     * boxed in a holder when by-reference, and left at the copied value when omitted. Example:
     * three params with the last being the return give two args.
     */
    Object[] readArgs(PacketReader reader) throws IOException {
	Object[] tmp = args;
	args = new Object[memberDesc.params.length-1];
	if (tmp != null) {
	    for (int i=0; i<tmp.length && i<args.length; i++)
		args[i] = tmp[i];
	}
	channel = reader;
	// The reflective method's parameter types, when present, take precedence because holder
	// component types come from them.
	Class[] types = memberDesc.paramTypes;
	if (memberDesc.method != null) {
	    types = memberDesc.method.getParameterTypes();
	}

	for (int i=0; i<args.length; i++) {
	    if (!memberDesc.params[i].isIn()) {
		// parameters that are not read get an empty one-element holder
		args[i] = Array.newInstance(types[i].getComponentType(), 1);
	    } else {
		Object o = readParam(memberDesc.name, memberDesc.params[i]);
		Log.log(3, decode("") + i + decode("") + memberDesc.params[i].name + decode("") + o);
		if (!memberDesc.params[i].isOmitted()) {
		    if (memberDesc.params[i].isByRef()) {
			args[i] = Array.newInstance(types[i].getComponentType(), 1);
			Array.set(args[i], 0, o);
		    } else
			args[i] = o;
		}
	    }
	}
	// Every pointer id queued during the first passes must have been consumed by a second pass.
	if (!pendingIds.isEmpty())
	    throw new RuntimeException(Messages.UNCLAIMED_POINTER_IDS);
	return args;
    }

    /**
     * Writes the reply body from offset 8: first each by-reference arg, then the return value.
     */
    void writeArgs(PacketWriter writer, Object ret) throws IOException {
	writer.setOffset(8);
	for (int i=0; i<args.length; i++) {
	    if (memberDesc.params[i].isByRef()) {
		Log.log(3, decode("") + i + decode("") + memberDesc.params[i].name + decode("") + Array.get(args[i], 0));
		writeParam(memberDesc.name, memberDesc.params[i], args[i], writer);
	    }
	}
	// ri is -1 when the member has no params, which the guard below handles.
	int ri = memberDesc.params.length - 1;
	if (ri >= 0 && memberDesc.params[ri].isRetval() && memberDesc.params[ri].vt != 24) {
	    Log.log(3, decode("") + ret);
	    // The return value is wrapped in a one-element array so it has the same holder shape as
	    // the by-reference args.
	    writeParam(memberDesc.name, memberDesc.params[ri], new Object[] {ret}, writer);
	}
    }

    /**
     * Fails unless setVersion ran first. The body starts at offset 40 with a header holding the
     * two version words, two zero ints, the interface id and another zero. Each inbound param
     * follows, so args needs an entry at every inbound index.
     */
    PacketWriter buildRequest() throws IOException {
	PacketWriter out = new PacketWriter(true, null);
	if (majorVersion == 0)
	    throw new RuntimeException(Messages.COM_VERSION_NOT_INITIALIZED);
	out.setOffset(40);
	out.setAligned(true);
	out.begin(memberDesc.name+decode(""));
	out.begin(decode(""));
	out.begin(decode(""));
	out.writeWord(majorVersion, decode(""), decode(""));
	out.writeWord(minorVersion, decode(""), decode(""));
	out.end();
	out.writeLongAsInt(0, decode(""), decode(""));
	out.writeLongAsInt(0, decode(""), decode(""));
	out.writeUuid(iid, decode(""));
	out.writeLongAsInt(0, decode(""), decode(""));
	out.end();
	for (int i=0; i<memberDesc.params.length; i++)
	    if (memberDesc.params[i].isIn())
		writeParam(memberDesc.name, memberDesc.params[i], args[i], out);
	return out;
    }

    /**
     * Writes one parameter in two sweeps, so all inline data goes out before any deferred data.
     */
    private void writeParam(String mname, Param p, Object v, PacketWriter out) throws IOException {
	Log.log(3, decode("") + p.name);
	firstPass = true;
	// Clearing the 0x4000 bit lets by-reference and plain params share the type switches below.
	int vt = p.vt & ~0x4000;
	// By-reference params arrive as holders, so the value is element 0.
	if (p.isByRef()) {
	    Log.log(3, decode("") + p.name);
	    v = Array.get(v, 0);
	}
	// Arrays without fixed dimensions are written whole by Variant.marshalArray and skip the
	// two-pass scheme.
	if (p.isArray() && p.fixedArrayDimensions == null) {
	    Variant val = new Variant(p.name, vt|0x2000, v);
	    val.marshalArray(out, p.name);
	    return;
	}
	// Fixed arrays are padded once to the element alignment. With dimension 3, elements 0, 1 and 2
	// are written inline, then deferred data for 0, 1 and 2 follows.
	if (p.isArray()) {
	    out.writePadding(alignmentOf(p));
	    for (int i=0; i<p.fixedArrayDimensions[0]; i++)
		writeValue(p, Array.get(v, i), mname+decode("")+p.name+""+i+"", out);
	    firstPass = false;
	    for (int i=0; i<p.fixedArrayDimensions[0]; i++)
		writeValue(p, Array.get(v, i), mname+decode("")+p.name+""+i+"", out);
	    return;
	}
	// The element count comes from the arg named by arraySizeParamIndex, unboxed when that arg is
	// a holder, and is written as size, 0, size before the elements.
	if (p.arraySizeParamIndex != -1) {
	    int size;
	    if (memberDesc.params[p.arraySizeParamIndex].isByRef())
		size = ((Number) Array.get(args[p.arraySizeParamIndex], 0)).intValue();
	    else
		size = ((Number) args[p.arraySizeParamIndex]).intValue();
	    out.writeLongAsInt(size, decode(""), decode(""));
	    out.writeLongAsInt(0, decode(""), decode(""));
	    out.writeLongAsInt(size, decode(""), decode(""));
	    // A size of 1 with a non-array value writes that value as the single element instead of
	    // indexing into it.
	    if (size != 1 || v.getClass().isArray()) {
		for (int i=0; i<size; i++)
		    writeValue(p, Array.get(v, i), mname+decode("")+p.name+""+i+"", out);
		firstPass = false;
		for (int i=0; i<size; i++)
		    writeValue(p, Array.get(v, i), mname+decode("")+p.name+""+i+"", out);
	    } else {
		writeValue(p, v, mname+decode("")+p.name, out);
		firstPass = false;
		writeValue(p, v, mname+decode("")+p.name, out);
	    }
	    return;
	}
	writeValue(p, v, mname+decode("")+p.name, out);
	firstPass = false;
	writeValue(p, v, mname+decode("")+p.name, out);
    }

    /**
     * Reads one parameter, mirroring writeParam: inline values first, then a second sweep that
     * fills deferred values.
     */
    private Object readParam(String mname, Param p) throws IOException {
	firstPass = true;
	int vt = p.vt & ~0x4000;
	if (p.isArray()) {
	    if (p.fixedArrayDimensions == null) {
		// A zero pointer id means a null array; otherwise the array is read at once and nothing is
		// queued.
		int pointerId = channel.readInt(p.name+decode(""), decode(""));
		Log.log(3, decode("") + pointerId + decode("") + p.name);
		if (pointerId != 0) {// pointer is not null
		    Variant v = new Variant(p.name);
		    return v.readArray(channel, p.vt);
		} else {
		    return null;
		}
	    } else {
		// Only one fixed dimension is supported.
		if (p.fixedArrayDimensions.length != 1)
		    throw new RuntimeException(Messages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
		// The element type comes from p.field, so fixed-array params need a reflective field.
		Object va = Array.newInstance(p.field.getType().getComponentType(), p.fixedArrayDimensions[0]);
		channel.alignTo(alignmentOf(p));
		for (int i=0; i<p.fixedArrayDimensions[0]; i++) {
		    // A null first-pass result means a pointer id was queued, and the slot keeps its
		    // default until the second sweep.
		    Object v = readNamedValue(p, null, p.name+""+i+"");
		    if (v != null)
			Array.set(va, i, v);
		}
		firstPass = false;
		for (int i=0; i<p.fixedArrayDimensions[0]; i++) {
		    Object v = Array.get(va, i);
		    v = readNamedValue(p, v, p.name+""+i+"");
		    if (v != null)
			Array.set(va, i, v);
		}
		return va;
	    }
	}
	// Of the three leading unsigned ints only the third is used, as the element count. Elements go
	// into a Vector first, so the array of assocClass is sized by what was read.
	if (p.arraySizeParamIndex != -1) {
	    channel.readUnsignedInt(decode(""), decode(""));
	    channel.readUnsignedInt(decode(""), decode(""));
	    long actualCount = channel.readUnsignedInt(decode(""), decode(""));
	    firstPass = true;
	    // elements are collected as they are read so that the array is sized by the data actually present
	    Vector elems = new Vector();
	    for (long i=0; i<actualCount; i++) {
		Object v = readNamedValue(p, null, p.name+""+i+"");
		elems.addElement(v);
	    }
	    Object va = Array.newInstance(p.assocClass, elems.size());
	    for (int i=0; i<elems.size(); i++) {
		Array.set(va, i, elems.elementAt(i));
	    }
	    firstPass = false;
	    // The second sweep overwrites every slot with the completed value, null included.
	    for (int i=0; i<Array.getLength(va); i++) {
		Object v = readNamedValue(p, Array.get(va, i), p.name+""+i+"");
		Array.set(va, i, v);
	    }
	    return va;
	}
	// The first call returns an inline value, or null with a queued pointer id; the second call
	// completes it.
	Object o = readNamedValue(p, null, p.name);
	firstPass = false;
	return readNamedValue(p, o, p.name);
    }

    /**
     * In the first pass, writes the inline form. A value that is not a Number counts as 0, except
     * a Character, which becomes its code as a short (for example, 'A' gives 65). In the second
     * pass, writes only deferred data.
     */
    private void writeValue(Param par, Object v, String mname, PacketWriter out) throws IOException {
	int vt = par.vt & ~0x4000;
	Uuid assocUuid = par.assocUuid;

	if (firstPass) {
	    Number num = (v instanceof Number)?(Number)v:null;
	    if (num == null) {
		if (v instanceof Character) {
		    char c = ((Character) v).charValue();
		    num = new Short((short)c);
		} else {
		    num = new Long(0);
		}
	    }
	    switch (vt)  {
	    case 2:
	    case 18:
		out.writeShort(num.shortValue(), mname, decode(""));
		return;
	    case 3:
	    case 19:
	    case 22:
	    case 23:
	    case 24:
		// Example: a Long of 2^32+5 is truncated by intValue to 5.
		out.writeInt(num.intValue(), mname, decode(""));
		return;
	    case 4:
		out.writeFloat(num.floatValue(), mname, decode(""));
		return;
	    case 5:
		out.writeDouble(num.doubleValue(), mname, decode(""));
		return;
	    case 6:
	    case 20:
	    case 21:
		out.writeAlignedLongField(num.longValue(), mname, decode(""));
		return;
	    case 7:
		out.writeDate((Date) v, mname);
		return;
	    case 8:
	    case 12:
		out.writePadding(4);
		out.writeRawString(decode(""), decode(""));
		return;
	    // Object references write a nonzero referent id inline, or 0 for null; the object itself
	    // follows in the second pass.
	    case 9:
	    case 13:
		out.writePadding(4);
		out.writeLongAsInt((v == null)?0L:out.nextReferentId(), decode(""), decode(""));
		return;
	    case 10:
	    case 25:
		out.writeLongAsInt(num.longValue(), mname, decode(""));
		return;
	    case 11:
		// A true value is written as -1 and false as 0.
		if (v != null) {
		    boolean b = ((Boolean)v).booleanValue();
		    out.writeShort((b)?-1:0, mname, decode(""));
		    return;
		}
		// a missing value is written as -1
		out.writeShort(-1, mname, decode(""));
		return;
	    case 14:
		out.writeDecimal((BigDecimal) v, mname);
		return;
	    case 16:
	    case 17:
		out.writeByte(num.byteValue(), mname, decode(""));
		return;
	    case 29:
		// When assocKind is 1 the value is laid out inline by writeStruct; other kinds are
		// pointers with a referent id.
		if (par.assocKind == 1) {
		    writeStruct(v, out);
		    return;
		}
		out.writePadding(4);
		out.writeLongAsInt((v == null)?0L:out.nextReferentId(), decode(""), decode(""));
		return;
	    case 30:
		{
		String s = (String)v;
		if (s == null)
		    s = "";
		if (s.length() == 0 || s.charAt(s.length()-1) != 0)
		    s = s+"";
		// The string length is written, then 0, then the length again, then the characters.
		out.writeLongAsInt(s.length(), decode(""), decode(""));
		out.writeLongAsInt(0, decode(""), decode(""));
		out.writeLongAsInt(s.length(), decode(""), decode(""));
		out.writeRawString(s, mname);
		}
		return;
	    case 31:
		{
		// A null value here writes nothing at all, not even the length fields.
		if (v == null)
		    return;
		String s = (String)v;
		if (s == null)
		    s = "";
		if (s.length() == 0 || s.charAt(s.length()-1) != 0)
		    s = s+"";
		out.writeLongAsInt(s.length(), decode(""), decode(""));
		out.writeLongAsInt(0, decode(""), decode(""));
		out.writeLongAsInt(s.length(), decode(""), decode(""));
		out.writeWideString(s, mname);
		}
		return;
	    case 36:
		writeStruct(v, out);
		return;
	    default:
		throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, mname, Integer.toString(vt)));
	    }
	} else {
	    // The second pass writes only what the first pass deferred; inline types fall to the empty
	    // default.
	    Uuid uuid;
	    switch (vt)  {
	    case 8:
		out.writeConformantString((String)v, mname);
		break;
	    case 9:
		if (v != null) {
		    // A missing associated id falls back to IID_IDISPATCH for case 9 and IID_IUNKNOWN for
		    // case 13.
		    uuid = (assocUuid == null)?ComConstants.IID_IDISPATCH:assocUuid;
		    ExportTable.marshal(v, uuid, null).writeTo(out, uuid, false);
		}
		break;
	    case 12:
		// A null value is sent as a type-10 variant carrying the constant code instead of an empty
		// variant.
		Variant val = (v == null)?new Variant(mname, 10, 0x80020004L):new Variant(mname, 12, v);
		out.writePadding(8);
		val.write(out);
		break;
	    case 13:
		if (v != null) {
		    uuid = (assocUuid == null)?ComConstants.IID_IUNKNOWN:assocUuid;
		    ExportTable.marshal(v, uuid, null).writeTo(out, uuid, false);
		}
		break;
	    case 29:
		// Struct members are written again here because writeStruct passes their deferred fields
		// through this pass too.
		if (par.assocKind == 1) {
		    writeStruct(v, out);
		    break;
		}
		if (v != null) {
		    ExportTable.marshal(v, assocUuid, null).writeTo(out, assocUuid, false);
		}
		break;
	    case 36:
		writeStruct(v, out);
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * Writes a struct by reflection from its StructDesc. Padding to the struct alignment is
     * written only in the first pass, since the second adds deferred data after all inline data.
     */
    void writeStruct(Object v, PacketWriter out) throws IOException {
	StructDesc sd = StructDesc.describe(v.getClass());
	Param[] fields = sd.fields;
	if (fields == null)
	    throw new RuntimeException(Messages.translate(Messages.DO_NOT_KNOW_HOW_TO_MARSHAL, sd));
	if (firstPass)
	    out.writePadding(sd.alignment());
	out.begin(decode("")+sd.targetClass);
	for (int i=0; i<fields.length; i++) {
	    Log.log(3, decode("")+fields[i]);
	    Object field = null;
	    try {
		field = fields[i].field.get(v);
	    } catch (IllegalAccessException e) {
		Log.error(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
		throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
	    }
	    int vt = fields[i].vt & ~0x4000;
	    // For open arrays, the first pass writes a padded placeholder. The second pass marshals
	    // the data into a copied stream and then appends its bytes after 4-byte padding.
	    if (fields[i].isArray() && fields[i].fixedArrayDimensions == null) {
		if (firstPass) {
		    out.writePadding(4);
		    out.writeRawString(decode(""), decode(""));
		} else {
		    Variant val = new Variant(fields[i].name, vt|0x2000, field);

		    PacketWriter pw = out.copyStream();
		    val.marshalArrayData(pw, fields[i].name);
		    out.writePadding(4);
		    byte[] data = pw.toByteArray2();
		    out.writeBytes(data, 0, data.length, decode(""));
		}
		continue;
	    }
	    // Fixed-array elements are padded once in the first pass and then written through
	    // writeValue, which follows firstPass.
	    if (fields[i].isArray()) {
		if (firstPass) {
		    out.writePadding(alignmentOf(fields[i]));
		    for (int j=0; j<fields[i].fixedArrayDimensions[0]; j++)
			writeValue(fields[i], Array.get(field, j), fields[i].name, out);
		} else {
		    for (int j=0; j<fields[i].fixedArrayDimensions[0]; j++)
			writeValue(fields[i], Array.get(field, j), fields[i].name+""+j+"", out);
		}
		continue;
	    }
	    writeValue(fields[i], field, fields[i].name, out);
	}
	out.end();
    }

    /**
     * Reads the reply into the caller's holders for every by-reference param. A null holder is
     * replaced by an Object[1].
     */
    void readOutArgs(PacketReader inResponse) throws IOException {
	channel = inResponse;
	for (int i=0; i<memberDesc.params.length; i++) {
	    if (memberDesc.params[i].isByRef()) {
		Object o = readParam(memberDesc.name, memberDesc.params[i]);
		Log.log(3, decode("") + i + decode("") + memberDesc.params[i].name + decode("") + o);
		try {
		    if (args[i] == null)
			args[i] = new Object[] {null};
		    Array.set(args[i], 0, o);
		} catch (IllegalArgumentException e) {
		    if (args[i].getClass() == java.util.Enumeration[].class) {
			// wrap the value in a VariantEnumeration
			Array.set(args[i], 0, new VariantEnumeration(o));
		    } else {
			// check if the component types are arrays
			Class t = args[i].getClass().getComponentType();
			if (t.isArray() && o.getClass().isArray())
			    try {
				// try coercing the array to the holder's component type
				Array.set(args[i], 0, Variant.coerceArray(o, t.getComponentType()));
			    } catch (Throwable x) {
				throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_VALUE, new Object[] {o, args[i], memberDesc.params[i]}));
			    }
			else
			    throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_VALUE, new Object[] {o, args[i], memberDesc.params[i]}));
		    }
		}
	    }
	}
	// As in readArgs, every queued pointer id must be consumed.
	if (!pendingIds.isEmpty())
	    throw new RuntimeException(Messages.translate(Messages.UNCLAIMED_POINTER_IDS, pendingIds));
    }

    Marshaller() {}

    /**
     * Reads a struct. In the first pass, a null field creates a new instance through the
     * no-argument constructor. In the second pass, the field must be that instance; otherwise the
     * method throws. Fields get only non-null results, so values from the first pass remain.
     */
    Object readStruct(Class type, Object field) throws IOException {
	StructDesc sd = StructDesc.describe(type);
	Param[] fields = sd.fields;
	if (fields == null)
	    throw new RuntimeException(Messages.translate(Messages.DO_NOT_KNOW_HOW_TO_MARSHAL, type));
	if (firstPass)
	    channel.alignTo(sd.alignment());
	channel.begin(decode("")+sd.targetClass+decode("")+firstPass);
	Object v = field;
	if (v == null) {
	    if (!firstPass)
		throw new RuntimeException(Messages.STRUCTURE_NULL_ON_SECOND_PASS);
	    try {
		v = type.newInstance();
	    } catch (InstantiationException e) {
		Log.error(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, type));
		throw new RuntimeException(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, type));
	    } catch (IllegalAccessException e) {
		Log.error(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, type));
		throw new RuntimeException(Messages.translate(Messages.CREATE_INSTANCE_EXCEPTION, e, type));
	    }
	}
	for (int i=0; i<fields.length; i++) {
	    Log.log(3, decode("")+fields[i]);
	    // Reset for each field so a value from an earlier field is never stored into this one.
	    field = null;
	    if (fields[i].isArray()) {
		if (fields[i].fixedArrayDimensions == null) {
		    Object va = null;
		    // The open-array pointer id shares pendingIds with readNamedValue, so field order
		    // decides which id each array gets.
		    if (firstPass) {
			int pointerId = channel.readInt(fields[i].name+decode(""), decode(""));
			Log.log(3, decode("")+pointerId+decode("")+fields[i].name);
			pendingIds.addElement(new Integer(pointerId));
		    } else {
			int pointerId = ((Integer)pendingIds.firstElement()).intValue();
			pendingIds.removeElementAt(0);
			Log.log(3, decode("")+pointerId+decode("")+fields[i].name);
			if (pointerId != 0) // pointer is not null
			    va = new Variant(fields[i].name).readArray(channel, fields[i].vt);
		    }
		    field = va;
		} else {
		    if (fields[i].fixedArrayDimensions.length != 1)
			throw new RuntimeException(Messages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
		    Object va;
		    // The first pass allocates the fixed array; the second pass reuses the array already
		    // stored in the field.
		    if (firstPass) {
			Log.log(3, decode("")+fields[i].field);
			va = Array.newInstance(fields[i].field.getType().getComponentType(), fields[i].fixedArrayDimensions[0]);
		    } else {
			Log.log(3, decode("")+fields[i].field);
			try {
			    va = fields[i].field.get(v);
			    if (va == null)
				Log.error(Messages.translate(Messages.INTERNAL_ERROR_ON, v));
			} catch (IllegalAccessException e) {
			    Log.error(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
			    throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
			}
		    }
		    if (firstPass)
			channel.alignTo(alignmentOf(fields[i]));
		    for (int j=0; j<fields[i].fixedArrayDimensions[0]; j++) {
			Object oj = (firstPass)?null:Array.get(va, j);
			Object elem = readNamedValue(fields[i], oj, fields[i].name+""+j+"");
			if (elem != null)
			    Array.set(va, j, elem);
		    }
		    field = va;
		}
	    } else {
		// In the second pass the current field value is passed in, so inline types come back
		// unchanged and only deferred data is added.
		if (!firstPass)
		    try {
			field = fields[i].field.get(v);
		    } catch (IllegalAccessException e) {
			Log.error(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
			throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_GET_FIELD, e, fields[i].field));
		    }
		field = readValue(fields[i], field);
	    }
	    if (field != null) {
		try {
		    Log.log(3, decode("")+fields[i].name+decode("")+field);
		    fields[i].field.set(v, field);
		} catch (IllegalAccessException e) {
		    Log.error(Messages.translate(Messages.MARSHALLER_CANNOT_SET_FIELD, e, fields[i].field));
		    throw new RuntimeException(Messages.translate(Messages.MARSHALLER_CANNOT_SET_FIELD, e, fields[i].field));
		}
	    }
	}
	channel.end();
	return v;
    }

    /**
     * Reads a value labelled with the param's own name.
     */
    private Object readValue(Param p, Object field) throws IOException {
	return readNamedValue(p, field, p.name);
    }

    /**
     * In the first pass, returns inline values directly. Deferred types queue a pointer id and
     * return null. In the second pass, inline types return the field unchanged and structs
     * recurse. Everything else pops the next id, where 0 gives null and any other id means the
     * data follows.
     */
    private Object readNamedValue(Param par, Object field, String name) throws IOException {
	int vt = par.vt & ~0x4000;
	if (firstPass) {
	    switch (vt)  {
	    case 2:
	    case 18:
		return new Short(channel.readShort(decode(""), name));
	    case 3:
	    case 19:
	    case 22:
	    case 23:
		return new Integer(channel.readInt(decode(""), name));
	    case 4:
		return new Float(channel.readFloat(decode(""), name));
	    case 5:
		return new Double(channel.readDouble(decode(""), name));
	    case 6:
	    case 20:
	    case 21:
		return new Long(channel.readAlignedLong(decode(""), name));
	    case 7:
		return channel.readDate(name);
	    case 8:
	    case 9:
	    case 12:
	    case 13:
		break;
	    case 10:
	    case 25:
		// Read unsigned into a Long, so for example 0xFFFFFFFF gives 4294967295 instead of -1.
		return new Long(channel.readUnsignedInt(name, decode("")));
	    case 11:
		// Any nonzero short is true, matching the -1 that writeValue emits for true.
		return new Boolean(channel.readShort(name, decode(""))!=0);
	    case 14:
		return channel.readDecimal(name);
	    case 16:
	    case 17:
		// The unsigned byte is narrowed back to a signed byte, so 200 becomes -56.
		return new Byte((byte) channel.readUnsignedByte(decode(""), name));
	    case 29:
		// Kinds 3, 4 and 5 are read as pointers, the same set alignmentOf gives 4 bytes; kind 1 is
		// an inline struct.
		if (par.assocKind == 4 || par.assocKind == 3 || par.assocKind == 5) {
		    int pointerId = channel.readInt(name+decode(""), decode(""));
		    Log.log(3, decode("")+pointerId+decode("")+name);
		    pendingIds.addElement(new Integer(pointerId));
		    return null;
		} else if (par.assocKind == 1) {
		    return readStruct(par.assocClass, field);
		} else {
		    throw new RuntimeException(Messages.translate(Messages.TKIND_NOT_SUPPORTED, Integer.toString(par.assocKind), par));
		}
	    case 30:
		{
		    int len = (int) channel.readUnsignedInt(decode(""), decode(""));
		    channel.readUnsignedInt(decode(""), decode(""));
		    channel.readUnsignedInt(decode(""), decode(""));
		    String s = channel.readFixedString(len, name);
		    // One trailing zero char is stripped, so length 4 holding "abc" plus a zero char gives
		    // "abc".
		    if (len != 0 && s.charAt(len-1) == 0)
			s = s.substring(0, len-1);
		    return s;
		}
	    case 31:
		{
		    int len = (int) channel.readUnsignedInt(decode(""), decode(""));
		    channel.readUnsignedInt(decode(""), decode(""));
		    channel.readUnsignedInt(decode(""), decode(""));
		    String s = channel.readWideChars(name, len);
		    if (len != 0 && s.charAt(len-1) == 0)
			s = s.substring(0, len-1);
		    return s;
		}
	    case 36:
		return readStruct(par.assocClass, field);
	    default:
		throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
	    }
	    int pointerId = channel.readInt(name+decode(""), decode(""));
	    Log.log(3, decode("")+pointerId+decode("")+name);
	    pendingIds.addElement(new Integer(pointerId));
	    return null;
	} else {
	    switch (vt)  {
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 10:
	    case 11:
	    case 14:
	    case 16:
	    case 17:
	    case 18:
	    case 19:
	    case 20:
	    case 21:
	    case 22:
	    case 23:
	    case 25:
	    case 30:
	    case 31:
		return field;
	    case 29:
		if (par.assocKind == 1)
		    return readStruct(par.assocClass, field);
		break;
	    case 36:
		return readStruct(par.assocClass, field);
	    default:
		break;
	    }
	}

	// pending ids
	int id = ((Integer) pendingIds.firstElement()).intValue();
	// The id is removed even when it is 0, so later reads stay in step with the queue.
	pendingIds.removeElementAt(0);
	if (id == 0)
	    return null;
	switch (vt)  {
	case 8:
	    return channel.readNullTerminatedWideString(name);
	case 9:
	case 13:
	    {
		StdObjRef objref = new StdObjRef(false, channel);
		Object inst = ExportTable.resolveObject(objref);
		// An object held locally is returned as is; otherwise a proxy is created for the
		// reference's own interface id.
		return (inst == null)?InterfaceDesc.createProxy(objref, objref.iid):inst;
	    }
	case 12:
	    {
		Variant v = new Variant(name);
		// The variant body is aligned to 8 bytes, like the padding writeValue emits before a
		// variant.
		channel.alignTo(8);
		v.read(channel);
		return v.getVARIANT();
	    }
	case 29:
	    {
		if (par.assocKind != 4 && par.assocKind != 3 && par.assocKind != 5) {
		    if (par.assocKind == 1)
			return readStruct(par.assocClass, field);
		    throw new RuntimeException(Messages.translate(Messages.TKIND_NOT_SUPPORTED, Integer.toString(par.assocKind), par));
		}
		StdObjRef objref = new StdObjRef(false, channel);
		Object inst = ExportTable.resolveObject(objref);
		if (inst != null)
		    return inst;
		// With an associated class the reference is wrapped by the param; without one, a generic
		// proxy for assocUuid is created.
		if (par.assocClass != null)
		    return par.wrap(objref);
		return InterfaceDesc.createProxy(objref, par.assocUuid);
	    }
	default:
	    throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
	}
    }

    /**
     * Gives the byte alignment of a param's type: 1, 2, 4 or 8 for simple types and 4 for pointer
     * kinds. Other case-29 kinds and case 36 fall through: 4 for arrays, else the alignment of
     * assocClass. Unknown types log an error and return 0.
     */
    static int alignmentOf(Param p) {
	switch (p.vt & ~0x4000)  {
	case 2:
	case 11:
	case 18:
	    return 2;
	case 3:
	case 4:
	case 8:
	case 9:
	case 10:
	case 13:
	case 19:
	case 22:
	case 23:
	case 25:
	    return 4;
	case 5:
	case 6:
	case 7:
	case 12:
	case 20:
	case 21:
	    return 8;
	case 16:
	case 17:
	    return 1;
	case 29:
	    if (p.assocKind != 4 && p.assocKind != 3 && p.assocKind != 5)
		break;
	    return 4;
	case 36:
	    break;
	default:
	    Log.error(Messages.translate(Messages.UNKNOWN_ALIGNMENT_FOR, p));
	    return 0;
	}
	if (p.isArray())
	    return 4;
	return StructDesc.alignmentOf(p.assocClass);
    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String s) {
	try {
	    return Class.forName(s);
	} catch (ClassNotFoundException x) {
	    throw new NoClassDefFoundError(x.getMessage());
	}
    }

    // XOR-decodes the encoded string constants with a five-character key
    private static String decode(String s) {
	char[] cs = s.toCharArray();
	int length = cs.length;
	for (int i = 0; i < length; i++) {
	    int key;
	    // The key repeats every five chars, so index 7 uses key 110. Because XOR is its own
	    // inverse, applying decode twice returns the input.
	    switch (i % 5) {
	    case 0:
		key = 25;
		break;
	    case 1:
		key = 5;
		break;
	    case 2:
		key = 110;
		break;
	    case 3:
		key = 9;
		break;
	    default:
		key = 22;
		break;
	    }
	    cs[i] = (char) (cs[i] ^ key);
	}
	return new String(cs);
    }
}
