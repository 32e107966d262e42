package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings of a batch run, by the position of the root's children:
 * class path, type library, uuid cache, class names, member names and,
 * optionally, the class-loader path.
 */
class SettingsData extends Settings {

  SettingsData(SettingsParser parser) {
    super(parser);
    // The elements parsed by Settings are taken as they are.
    classPath = classPathElement;
    typeLibrary = typeLibraryElement;
    uuidCache = new Hashtable();
    // each child of the third element: <iid class="a.b.C">uuid</iid>
    for (Enumeration en=uuidCacheElement.children.elements();en.hasMoreElements();) {
      XmlElement elem = (XmlElement)en.nextElement();
      // A later iid for the same class replaces an earlier one. Hashtable throws
      // NullPointerException where either the class attribute or the text is null.
      uuidCache.put(elem.attributes.get("class"), elem.text);
    }
    nameMappings = classNameMap;
    classLoaderPath = classLoaderPathElement;
  }

  XmlElement classPath;
  XmlElement typeLibrary;
  XmlElement classLoaderPath;
  Hashtable uuidCache;
  Hashtable nameMappings;
}
