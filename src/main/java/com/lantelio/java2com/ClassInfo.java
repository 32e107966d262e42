package com.lantelio.java2com;

import java.util.Vector;

/**
 * What the name editors read of an analysed class; ClassWrapper is the one kind.
 */
interface ClassInfo {

  /** The public methods, as java.lang.reflect.Method. */
  Vector getMethods();

  /** The public fields, as java.lang.reflect.Field. */
  Vector getFields();
}
