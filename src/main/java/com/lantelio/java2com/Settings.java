/*
 * Builds an in-memory view of a settings document from an already parsed `XmlElement` whose
 * children are taken by position. Children 0 to 4 are required and child 5 is optional. The
 * constructor keeps those child elements for callers and turns the entries under the class-names
 * and member-names children into two Hashtables for name lookups.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class Settings {
 
  //--------------------------------------------------------------------
  // constructor
  //--------------------------------------------------------------------
  Settings(XmlElement element) {
    // Both maps must exist before the fill loops below. Duplicate keys keep only the last entry
    // read.
    classNameMap = new Hashtable();
    memberNameMap = new Hashtable();

    // `elementAt` throws `ArrayIndexOutOfBoundsException` when the element has fewer than five
    // children, since only the sixth child is guarded.
    classPathElement = (XmlElement)element.children.elementAt(0);
    typeLibraryElement = (XmlElement)element.children.elementAt(1);
    uuidCacheElement = (XmlElement)element.children.elementAt(2);
    classNamesElement = (XmlElement)element.children.elementAt(3);
    memberNamesElement = (XmlElement)element.children.elementAt(4);
    try {
      // Any exception here, not only a missing index, leaves `classLoaderPathElement` null, so
      // readers of it must check for null.
      classLoaderPathElement = (XmlElement)element.children.elementAt(5);
    } catch (Exception e) {
      classLoaderPathElement = null;
    }

    // fill classNameMap
    for (Enumeration en=classNamesElement.children.elements();en.hasMoreElements();) {
      XmlElement elem = (XmlElement)en.nextElement();
      // `Hashtable.put` throws `NullPointerException` when either attribute is absent, so every
      // class-name entry needs both attributes.
      Object key = elem.attributes.get(decode(""));
      Object value = elem.attributes.get(decode(""));
      classNameMap.put(key,value);
    }

    // fill memberNameMap
    for (Enumeration en=memberNamesElement.children.elements();en.hasMoreElements();) {
      XmlElement elem = (XmlElement)en.nextElement();
      Object o = elem.attributes.get(decode(""));
      // Concatenating with "" turns a missing attribute into the string "null" instead of failing,
      // unlike the class-name loop above.
      String key = o+"";
      o = elem.attributes.get(decode(""));
      String newName = o+"";
      o = elem.attributes.get(decode(""));
      String oldName = o+"";
      o = elem.attributes.get(decode(""));
      String oldSig = o+"";
      // Each value is a three-element array in the fixed order new name, old name, old signature,
      // and readers index into it by that order.
      String[] names = new String[] {newName,oldName,oldSig};
      memberNameMap.put(key,names);
    }
  }  

  //--------------------------------------------------------------------
  // data 
  //--------------------------------------------------------------------
  XmlElement classPathElement;
  XmlElement typeLibraryElement;
  XmlElement uuidCacheElement;
  XmlElement classNamesElement;
  XmlElement memberNamesElement;
  XmlElement classLoaderPathElement;  
  Hashtable classNameMap;
  Hashtable memberNameMap;  

  //--------------------------------------------------------------------
  // other 
  //--------------------------------------------------------------------
      
  private static String decode(String s) {    
    // XORs each char with a constant picked by index % 5 (index 3 uses 61). The result has the
    // input's length and is its own inverse.
    char[] ca = s.toCharArray();
    int l = ca.length;
    for (int i=0; i<l; i++) {
      switch (i % 5) {
        case 0 :
          ca[i] ^= 100;
          break;
        case 1 :
          ca[i] ^= 16;
          break;
        case 2 :
          ca[i] ^= 81;
          break;
        case 3 :
          ca[i] ^= 61;
          break;
        default :
          ca[i] ^= 89;
      }
    }    
    return new String(ca);
  }

}
