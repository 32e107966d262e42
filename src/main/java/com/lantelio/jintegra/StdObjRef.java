package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A DCOM object reference: an OBJREF (standard, or custom carrying an
 * error) with its STDOBJREF and the exporter's bindings, and, once used,
 * the ReleaseHandler of its exporter that calls, queries and releases go
 * through. On the wire it travels as an MInterfacePointer: the OBJREF's
 * byte count, then the OBJREF as a conformant byte array.
 */
class StdObjRef {
  /**
   * Signature that starts every OBJREF; a blob read without it is refused.
   */
  static final long SIGNATURE = 0x574f454dL;
  static final int OBJREF_STANDARD = 1;
  static final int OBJREF_CUSTOM = 4;
  static final int SORF_NOPING = 0x1000;

  Uuid iid;
  private long objrefType = OBJREF_STANDARD;
  private long flags;
  private int cPublicRefs;
  long oxid;
  long oid;
  Uuid ipid;
  private InstanceInfo bindings;
  private ReleaseHandler exporter;
  private boolean released;
  private AutomationException error;

  /** A reference to an object this JVM exports. */
  StdObjRef(long oid, long oxid, InstanceInfo bindings, Uuid ipid) {
    this.oid = oid;
    this.oxid = oxid;
    this.bindings = bindings;
    this.ipid = ipid;
    // A reference handed out by this JVM claims 5 public references; addRef and release pass this
    // count on.
    this.cPublicRefs = 5;
  }

  /** Reads an MInterfacePointer. */
  StdObjRef(boolean unused, PacketReader in) throws IOException {
    this(unused, false, in);
  }

  /** Reads an MInterfacePointer: the byte count, the conformant array, the OBJREF in it. */
  StdObjRef(boolean unused, boolean unused2, PacketReader in) throws IOException {
    in.beginStruct(null);
    long size = in.readUnsignedInt(null, null);
    long max = in.readUnsignedInt(null, null);
    // The byte count and the array's max count must agree, and 24 bytes (signature 4, type 4, IID
    // 16) is the least an OBJREF can hold. The bytesAvailable check keeps a bad count from
    // allocating more than the packet holds.
    if (size < 24 || max != size || size > in.bytesAvailable())
      throw new IOException(Messages.OBJ_REF_MEOW_NOT_FOUND);
    byte[] data = new byte[(int) size];
    in.readBytes(data, null);
    in.endStruct();
    // The OBJREF is parsed from a separate reader over the copied bytes, so the outer reader has
    // already moved past the whole blob.
    PacketReader r = new PacketReader(true, new ByteArrayInputStream(data), null);
    r.setAlignmentEnabled(true);
    if (r.readUnsignedInt(null, null) != SIGNATURE)
      throw new IOException(Messages.OBJ_REF_MEOW_NOT_FOUND);
    objrefType = r.readUnsignedInt(null, null);
    iid = r.readUuid(null, null);
    if (objrefType == OBJREF_CUSTOM) {
      // Custom OBJREF: skip the class ID and two words, then read the code, source and
      // description. No STDOBJREF or bindings follow, so ipid and bindings stay null and
      // exporter() refuses the reference.
      r.readUuid(null, null);
      r.readUnsignedInt(null, null);
      r.readUnsignedInt(null, null);
      long code = r.readUnsignedInt(null, null);
      String source = r.readNullTerminatedWideString(null);
      error = new AutomationException(code, source, r.readNullTerminatedWideString(null));
      return;
    }
    readStd(r);
    bindings = new InstanceInfo(r);
  }

  /** Reads a bare STDOBJREF, as in a REMQIRESULT. */
  StdObjRef(PacketReader in) throws IOException {
    readStd(in);
  }

  /**
   * Field order is the STDOBJREF layout: flags, cPublicRefs, oxid, oid, ipid.
   */
  private void readStd(PacketReader in) throws IOException {
    in.beginStruct(null);
    flags = in.readUnsignedInt(null, null);
    cPublicRefs = (int) in.readUnsignedInt(null, null);
    oxid = in.readHyper(null, null);
    oid = in.readHyper(null, null);
    ipid = in.readUuid(null, null);
    in.endStruct();
  }

  int getCPublicRefs() {return cPublicRefs;}
  InstanceInfo getBindings() {return bindings;}

  /** Writes a standard OBJREF (not wrapped in an MInterfacePointer). */
  static void writeObjRef(PacketWriter out, Uuid iid, long flags, long cPublicRefs, long oxid, long oid,
                          Uuid ipid, InstanceInfo bindings) throws IOException {
    // Turns alignment on in out and leaves it on after returning.
    out.setAlignmentEnabled(true);
    out.beginStruct(null);
    out.writeUnsignedInt(SIGNATURE, null, null);
    out.writeUnsignedInt(OBJREF_STANDARD, null, null);
    out.writeUuid(iid, null);
    out.writeUnsignedInt(flags, null, null);
    out.writeUnsignedInt(cPublicRefs, null, null);
    out.writeHyper(oxid, null, null);
    out.writeHyper(oid, null, null);
    out.writeUuid(ipid, null);
    bindings.writeTo(out);
    out.endStruct();
  }

  /** Writes the custom OBJREF that carries an error's code and texts. */
  static void writeErrorCustomObjRef(PacketWriter out, AutomationException e) throws IOException {
    // Built in its own writer so its length is known before writeBlob puts the length in front.
    PacketWriter body = new PacketWriter(true, null);
    body.setAlignmentEnabled(true);
    body.writeUnsignedInt(SIGNATURE, null, null);
    body.writeUnsignedInt(OBJREF_CUSTOM, null, null);
    body.writeUuid(ComConstants.IID_IUNKNOWN, null);
    body.writeUuid(ComConstants.ERROR_HANDLER_CLSID, null);
    // These two zero words are the two words the reader skips after the class ID.
    body.writeUnsignedInt(0L, null, null);
    body.writeUnsignedInt(0L, null, null);
    body.writeUnsignedInt(e.getCode(), null, null);
    body.writeConformantString(e.getSource(), null);
    body.writeConformantString(e.getDescription(), null);
    writeBlob(out, body.toByteArray());
  }

  /**
   * MInterfacePointer form: the byte count, the same count again as the conformant array's max
   * count, then the bytes.
   */
  private static void writeBlob(PacketWriter out, byte[] bytes) throws IOException {
    out.writeUnsignedInt(bytes.length, null, null);
    out.writeUnsignedInt(bytes.length, null, null);
    out.writeBytes(bytes, 0, bytes.length, null);
  }

  AutomationException toAutomationException() {
    // A reference that carries no error yields a fixed failure code.
    return error != null ? error : new AutomationException(0x80004005L);
  }

  /** Writes this reference as an MInterfacePointer for an interface. */
  void writeTo(PacketWriter out, Uuid iid, boolean unused) throws IOException {
    PacketWriter body = new PacketWriter(true, null);
    // A null iid keeps the reference's own interface. A reference without bindings is written with
    // an empty InstanceInfo.
    writeObjRef(body, iid == null ? this.iid : iid, flags, cPublicRefs, oxid, oid, ipid,
                bindings == null ? new InstanceInfo() : bindings);
    writeBlob(out, body.toByteArray());
  }

  /** Writes the bare STDOBJREF. */
  void writeStdObjRef(PacketWriter out) throws IOException {
    out.writeUnsignedInt(flags, null, null);
    out.writeUnsignedInt(cPublicRefs, null, null);
    out.writeHyper(oxid, null, null);
    out.writeHyper(oid, null, null);
    out.writeUuid(ipid, null);
  }

  /** The Java object when this reference points into this JVM's export table, else null. */
  Object getLocalObject() {
    // This JVM's export table start time serves as its OXID, so any other oxid means the object is
    // elsewhere.
    if (oxid != ExportTable.getStartTime())
      return null;
    ComProxyHandle handle = ExportTable.lookupIpid(ipid);
    return handle == null ? null : handle.target;
  }

  /** Ties this reference to its exporter's ReleaseHandler, as after a QueryInterface. */
  void bindExporter(InstanceInfo resolver, ReleaseHandler handler, Uuid iid) {
    this.exporter = handler;
    this.iid = iid;
    if (bindings == null)
      bindings = resolver;
    // Registers the public references with the exporter; release later gives the same count back.
    handler.addRef(ipid, oid, cPublicRefs);
  }

  /**
   * The exporter is resolved once, lazily and under the lock, and its addRef pairs with release.
   * Without bindings that carry a key there is no exporter to reach, as for a reference read from
   * a custom OBJREF.
   */
  private synchronized ReleaseHandler exporter(AuthInfo auth) throws IOException {
    if (exporter == null) {
      if (bindings == null || bindings.getKey() == null)
        throw new IOException(Messages.translate(Messages.CANNOT_USE_COM_OBJS, this));
      exporter = ObjectResolver.getInstance(bindings, auth).getOrCreateEntry(oxid);
      exporter.addRef(ipid, oid, cPublicRefs);
    }
    return exporter;
  }

  /** Calls a method of this reference's object. */
  void call(Rpc rpc, Uuid iid, AuthInfo auth) throws IOException {
    exporter(auth).invokeRpc(ipid, rpc, iid, auth);
  }

  /** A reference to another interface of the same object, or null where it has none. */
  StdObjRef queryInterface(Uuid iid, AuthInfo auth) throws IOException {
    // Local objects are answered from the export table with no remote call; the result is null
    // where there is no handle or no reference for the interface.
    if (oxid == ExportTable.getStartTime()) {
      ComProxyHandle handle = ExportTable.lookupIpid(ipid);
      return handle == null ? null : handle.getRefForIid(iid);
    }
    return exporter(auth).queryInterface(ipid, iid, auth);
  }

  StdObjRef forInterface(Uuid iid, AuthInfo auth) throws IOException {
    // Falls back to this reference when the interface cannot be had, so the result is never null.
    if (iid == null || iid.equals(this.iid))
      return this;
    StdObjRef ref = queryInterface(iid, auth);
    return ref == null ? this : ref;
  }

  /** Gives the public references of this reference back to its exporter. */
  synchronized void release(AuthInfo auth) {
    // Releases at most once, and only after an exporter is bound. A failure is logged, not thrown,
    // and the reference still counts as released.
    if (released || exporter == null)
      return;
    released = true;
    try {
      exporter.release(ipid, oid, cPublicRefs, false, auth);
    } catch (IOException e) {
      Log.warning(Messages.translate(Messages.ERROR_RELEASING_BATCHED_OBJ_REFS, this, e));
    }
  }

  public String toString() {
    return "objref oxid=" + Long.toHexString(oxid) + " oid=" + Long.toHexString(oid) + " ipid=" + ipid;
  }
}
