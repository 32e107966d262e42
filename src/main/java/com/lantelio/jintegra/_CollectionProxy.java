/*
 * Describes one dispatch interface for collection-style Java objects and turns such objects into
 * enumerations that a COM client can walk. Class initialization builds the interface description
 * and registers it by its interface ID. toVariant depends on findCollectionable, which probes a
 * fixed list of handler classes by name and uses the first one that accepts the object.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

public class _CollectionProxy extends Dispatch {
  /**
   * Order matters: findCollectionable tries these names first to last, so an earlier handler wins
   * when both accept the same object.
   */
  private static final String[] collectionClassNames={
    decodeString (""),
    decodeString ("")
  };
  static Collectionable findCollectionable(Object object)
  {
      for (int i=0;i<collectionClassNames.length;i++) {
      // Loading, instantiation, the cast and canHandle all fail into the empty catch, so a missing
      // or unsuitable handler is skipped instead of ending the search.
      try {
        Collectionable c=(Collectionable)Class.forName(collectionClassNames[i]).newInstance();
        if (c.canHandle(object)) return c;
      } catch (Throwable e) {
      }
    }
    return null;
  }
  static Variant toVariant(Object value)
  throws IOException
  {
    // A null result means no handler claimed the value, and the caller then gets null back.
    Collectionable collectionable=findCollectionable(value);
    if (collectionable!=null) {
      Enumeration v=collectionable._NewEnum();
      Log.log(3, decodeString ("")+value+decodeString ("")+v);
      return new Variant(decodeString (""),Variant.VT_DISPATCH,new EnumerationWrapper(v));
    }
    return null;
  }
  protected String getJintegraVersion()
  {
    return Messages.CONFIG_VERSION;
  }

  static Class cachedTargetClass;
  /**
   * While the class initializes, cachedTargetClass is still null, so targetClass is set to
   * Collectionable.class and the cache is filled as a side effect.
   */
  public static final Class targetClass = (cachedTargetClass == null) ?
    (cachedTargetClass = Collectionable.class):cachedTargetClass;
  static Class proxyClass;
  static Class objectClass;
  /**
   * Each of the five members pairs its Java argument classes with Param entries, and a Param list
   * can be longer than its class list, as with four classes and five Params in the second member.
   */
  static InterfaceDesc interfaceDesc = new InterfaceDesc(
    new Uuid(decodeString ("")),
    (proxyClass == null) ? (proxyClass = Collectionable.class):proxyClass,
      null, 7,
    new MemberDesc[] {new MemberDesc(decodeString (""),
      new Class[]{(objectClass == null) ? (objectClass = Object.class):objectClass
      },
      new Param[] {
        new Param(decodeString (""),16396,
          2, 8,  null, null),
        new Param(decodeString (""),Variant.VT_VARIANT,
          20, 8, null, null),
      }),
    new MemberDesc(decodeString (""),
      new Class[]{(objectClass == null) ? (objectClass = Object.class):objectClass,
        (objectClass == null) ? (objectClass = Object.class):objectClass,
        (objectClass == null) ? (objectClass = Object.class):objectClass,
        (objectClass == null) ? (objectClass = Object.class):objectClass
      },
      new Param[] {
        new Param(decodeString (""),16396,
          2, 8,  null, null),
        new Param(decodeString (""),16396,
          10, 8,  null, null),
        new Param(decodeString (""),16396,
          10, 8,  null, null),
        new Param(decodeString (""),16396,
          10, 8,  null, null),
        new Param("",24,
        8, -842150451, null, null),
      }),
    new MemberDesc(decodeString (""),
      new Class[]{
      },
      new Param[] {
        new Param(decodeString (""),Variant.VT_I4,
          20, 8, null, null),
      }),
    new MemberDesc(decodeString (""),
      new Class[]{(objectClass == null) ? (objectClass = Object.class):objectClass
      },
      new Param[] {
        new Param(decodeString (""),16396,
          2, 8,  null, null),
        new Param("",24,
        8, -842150451, null, null),
      }),
    new MemberDesc(decodeString (""),
      new Class[]{
      },
      new Param[] {
        new Param(decodeString (""),Variant.VT_UNKNOWN,
          20, 8, null, null),
      }),
    });

  static {
    // This block must follow the interfaceDesc initializer, because static initializers run in
    // textual order and interfaceDesc would otherwise still be null here.
    InterfaceDesc.registry.put(interfaceDesc.iid, interfaceDesc);
    InterfaceDesc.register(interfaceDesc.iid);
  }


  private static String decodeString ( String codedString)
  {
    char[] chars= codedString.toCharArray ();
    int length= chars.length;
    for (int i= 0; i<length; i++) {
      char codedChar= chars[i];
      int xorValue;
      switch (i%5) {
        case     0:     xorValue  =  (int)0x32;     break;
        case     1:     xorValue  =  (int)0x51;     break;
        case     2:     xorValue  =  (int)0x78;     break;
        case     3:     xorValue  =  (int)0x77;     break;
        default:     xorValue  =  (int)0x38;     break;
      }
      int normalValue= codedChar^xorValue;
      chars[i]= (char)normalValue;
    }
    return new String (chars);
  }


  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
   * throws clause and an unknown name surfaces as an Error.
   */
  static Class loadClass(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
