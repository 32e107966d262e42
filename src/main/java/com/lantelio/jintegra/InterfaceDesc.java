package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A COM interface: its IID, the Java interface, its parent and kind, and
 * its methods. A dual interface (typeKind 7) has its first own method at
 * vtable slot 7, after IDispatch; any other interface without a parent at
 * slot 3, after IUnknown, and its methods are its vtable.
 */
final class InterfaceDesc {
  static Hashtable registry = new Hashtable();
  /**
   * Holds the IIDs whose descriptions are in the registry; each key is its own value.
   */
  private static Hashtable loaded = new Hashtable();

  // IDispatch itself: a dual interface with no methods of its own
  static {
    registry.put(ComConstants.IID_IDISPATCH, new InterfaceDesc(ComConstants.IID_IDISPATCH, Object.class, null, 7, new MemberDesc[0]));
  }

  Uuid iid;
  Class javaClass;
  InterfaceDesc parentDesc;
  int typeKind;
  MemberDesc[] members;
  MemberDesc[] vtableMembers;

  InterfaceDesc(Uuid iid, Class javaClass, InterfaceDesc parentDesc, int typeKind, MemberDesc[] members) {
    this.iid = iid;
    this.javaClass = javaClass;
    this.parentDesc = parentDesc;
    this.typeKind = typeKind;
    this.members = members;
    // For a dual interface, vtableMembers stays null.
    if (typeKind != 7)
      vtableMembers = members;
  }

  private int firstSlot() {
    if (typeKind == 7)
      return 7;
    // Slots continue after the parent's: e.g. a root parent with 4 members covers slots 3 to 6, so
    // the child starts at 7.
    return parentDesc == null ? 3 : parentDesc.firstSlot() + parentDesc.members.length;
  }

  /** The method at a vtable slot (the opnum of a call). */
  MemberDesc getMember(int opnum) {
    int i = opnum - firstSlot();
    // Slots below this interface's own are passed to the parent; without a parent they have no
    // member.
    if (i < 0)
      return parentDesc == null ? null : parentDesc.getMember(opnum);
    // A slot past the last member gives null.
    return i < members.length ? members[i] : null;
  }

  /** Marks an interface as loaded: its description is in the registry. */
  static void register(Uuid iid) {
    loaded.put(iid, iid);
  }

  static boolean isLoaded(Uuid iid) {
    return loaded.containsKey(iid);
  }

  static InterfaceDesc forIid(Uuid iid) {
    return iid == null ? null : (InterfaceDesc) registry.get(iid);
  }

  static MemberDesc findMember(Uuid iid, int memid) throws AutomationException {
    InterfaceDesc desc = forIid(iid);
    MemberDesc md = desc == null ? null : desc.getMember(memid);
    // DISP_E_MEMBERNOTFOUND, for an unknown interface or slot.
    if (md == null)
      throw new AutomationException(0x80020003L);
    return md;
  }

  /** A client proxy for a reference to a remote object. */
  static Object createProxy(StdObjRef objref, Uuid iid) {
    try {
      return new Dispatch(objref, iid == null ? null : iid.toString());
    } catch (IOException e) {
      // Only the message survives; the cause is not kept.
      throw new RuntimeException(e.toString());
    }
  }

  public String toString() {return javaClass + " " + iid;}
}
