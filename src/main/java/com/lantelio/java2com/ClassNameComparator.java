package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders the ClassInfos of the name mappings dialog by class name.
 */
class ClassNameComparator implements Comparator {

    ClassNameComparator(NameMappingsDialog owner) {
    }

    public int compare(Object a, Object b) {
        // Casts to ClassWrapper, so any other ClassInfo throws ClassCastException.
        return ((ClassWrapper)a).sourceClass.getName().compareTo(((ClassWrapper)b).sourceClass.getName());
    }
}
