/*
 * Lets a COM client walk a one-pass Enumeration more than once. Every element drawn from source is
 * appended to fetched, and position indexes into that cache. next and skip replay cached elements
 * before drawing new ones, and reset only rewinds position. The static block registers the
 * description and marks it loaded when the class initializes.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Java Enumeration exported as IEnumVARIANT (Next, Skip, Reset at
 * vtable slots 3 to 5). The elements fetched are kept, so Reset can
 * start again from the first.
 */
final class EnumerationWrapper {
  /**
   * typeKind 3 is not 7 and there is no parent, so the methods start after IUnknown: next at slot
   * 3, skip at 4, reset at 5.
   */
  static InterfaceDesc interfaceDesc = new InterfaceDesc(ComConstants.IID_IENUM_VARIANT, EnumerationWrapper.class, null, 3,
    new MemberDesc[] {
      new MemberDesc("next", new Class[] {int.class, Object[][].class, int[].class}, new Param[] {
        new Param("celt", Variant.VT_UI4, 2, 8, null, null),
        arrayParam(),
        new Param("pCeltFetched", Variant.VT_UI4 | Variant.VT_BYREF, 4, 8, null, null),
        new Param("", 24, 8, 8, null, null)}),
      new MemberDesc("skip", new Class[] {int.class}, new Param[] {
        new Param("celt", Variant.VT_UI4, 2, 8, null, null),
        new Param("", 24, 8, 8, null, null)}),
      new MemberDesc("reset", new Class[0], new Param[] {new Param("", 24, 8, 8, null, null)})});

  static {
    InterfaceDesc.registry.put(interfaceDesc.iid, interfaceDesc);
    InterfaceDesc.register(interfaceDesc.iid);
  }

  private static Param arrayParam() {
    Param p = new Param("rgVar", Variant.VT_VARIANT | Variant.VT_BYREF, 4, 8, Object.class, null);
    // Index 0 ties rgVar's length to celt, the first parameter.
    p.arraySizeParamIndex = 0;
    return p;
  }

  private Enumeration source;
  private Vector fetched = new Vector();
  private int position;

  EnumerationWrapper(Enumeration source) {
    this.source = source;
  }

  private boolean hasNext() {
    return position < fetched.size() || source.hasMoreElements();
  }

  private Object nextElement() {
    // A new element is pulled from source only when position has caught up with the cache.
    if (position == fetched.size())
      fetched.addElement(source.nextElement());
    return fetched.elementAt(position++);
  }

  /** IEnumVARIANT::Next: up to celt elements into rgVar[0], their count into pCeltFetched[0]. */
  public synchronized void next(int celt, Object[][] rgVar, int[] pCeltFetched) {
    // The array is sized to celt. For celt 5 with 2 elements left, rgVar[0] holds those 2 and then
    // 3 nulls, and pCeltFetched[0] is 2.
    Object[] elements = new Object[celt];
    int n = 0;
    while (n < celt && hasNext())
      elements[n++] = nextElement();
    rgVar[0] = elements;
    pCeltFetched[0] = n;
  }

  public synchronized void skip(int celt) {
    while (celt-- > 0 && hasNext())
      nextElement();
  }

  public synchronized void reset() {
    position = 0;
  }
}
