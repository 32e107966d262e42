package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.lang.model.SourceVersion;

/**
 * The analysis of one Java class: its public methods, fields and constants
 * with their COM names, and what is written for it into the type-library
 * description and into its Java wrapper.
 *
 * Name mappings are keyed as the name editors write them: a class by
 * Class.toString(), a member by Member.toString(), a member of any class by
 * its bare name (this one wins). A value of "" means "not exported".
 */
class ClassWrapper implements ClassInfo {

  /**
   * Set by generate when any wrapper cannot compile; nothing here resets it.
   */
  static boolean wrappersWillNotCompile = false;
  static String lineSeparator = System.getProperty("line.separator");

  // class name -> IID, kept so that a class keeps its IID from run to run
  private static Hashtable uuidCache = new Hashtable();
  /**
   * setNameMappings replaces this table; comName always reads the current one.
   */
  private static Hashtable nameMappings = new Hashtable();

  Class sourceClass;
  private String packageName;
  private Vector methods = new Vector();
  private Vector fields = new Vector();
  // Field -> value of the public static final fields of primitive or String type
  private Hashtable constants = new Hashtable();

  ClassWrapper(Class sourceClass, String packageName) {
    this.sourceClass = sourceClass;
    this.packageName = packageName;
    Method[] m = sourceClass.getMethods();
    for (int i = 0; i < m.length; i++) {
      // Leaves out Object's methods and compiler-made bridge methods.
      if (m[i].getDeclaringClass() != Object.class && !m[i].isSynthetic()) {
        // Sorted by toString so member order, and with it the dispatch ids, is the same from run
        // to run.
        addSorted(methods, m[i]);
        // Every type a member uses is queued for analysis as well.
        reference(m[i].getReturnType());
        Class[] params = m[i].getParameterTypes();
        for (int j = 0; j < params.length; j++) {
          reference(params[j]);
        }
      }
    }
    Field[] f = sourceClass.getFields();
    for (int i = 0; i < f.length; i++) {
      addSorted(fields, f[i]);
      reference(f[i].getType());
      int mod = f[i].getModifiers();
      Class type = f[i].getType();
      // Only static final fields of primitive or String type are written as constants.
      if (Modifier.isStatic(mod) && Modifier.isFinal(mod)
          && (type.isPrimitive() || type == String.class)) {
        try {
          // reading the value initialises the class
          constants.put(f[i], f[i].get(null));
        } catch (IllegalAccessException e) {
        }
      }
    }
  }

  public Vector getMethods() {
    return methods;
  }

  public Vector getFields() {
    return fields;
  }

  static void setUuidCache(Hashtable cache) {
    uuidCache = cache;
  }

  static void setNameMappings(Hashtable mappings) {
    nameMappings = mappings;
  }

  /** Queues a class for analysis, unless it is queued or analysed already, or a JDK type. */
  static void queueType(Class c) {
    ClassLoader cl = c.getClassLoader();
    // A null loader (bootstrap) or the platform loader marks a JDK type, which is never queued.
    if (c.isPrimitive() || cl == null || cl == ClassLoader.getPlatformClassLoader()
        || Main.classesToAnalyze.contains(c) || Main.classesAnalyzed.containsKey(c)) {
      return;
    }
    Main.classesToAnalyze.addElement(c);
  }

  private void reference(Class c) {
    // Arrays queue their element type: Foo[][] queues Foo, while int[] queues nothing.
    while (c.isArray()) {
      c = c.getComponentType();
    }
    if (c != sourceClass) {
      queueType(c);
    }
  }

  private static void addSorted(Vector v, Member m) {
    int i = 0;
    // Insertion by toString; a new member goes before any equal one.
    while (i < v.size() && v.elementAt(i).toString().compareTo(m.toString()) < 0) {
      i++;
    }
    v.insertElementAt(m, i);
  }

  /** The COM name of a class: its mapping, else its simple name. */
  static String comName(Class c) {
    String name = (String)nameMappings.get(c.toString());
    // Only a missing mapping falls back to the simple name; "" is returned as it is and means not
    // exported.
    return name != null ? name : c.getSimpleName();
  }

  /** The COM name of a member: the mapping of its bare name, else its own, else its name. */
  static String comName(Member m) {
    // The bare name is looked up first, so a global mapping overrides the class's own.
    String name = (String)nameMappings.get(m.getName());
    if (name == null) {
      name = (String)nameMappings.get(m.toString());
    }
    return name != null ? name : m.getName();
  }

  /** This class's interface IID, from the uuid cache, or a new one put into it. */
  String getIid() {
    String iid = (String)uuidCache.get(sourceClass.getName());
    if (iid == null) {
      // The first call for a class makes the IID and stores it; later calls return the same one.
      iid = "" + new Uuid();
      uuidCache.put(sourceClass.getName(), iid);
    }
    return iid;
  }

  static String formatUuid(String uuid) {
    // e.g. "ab-cd" becomes "{AB-CD}".
    return "{" + uuid.toUpperCase() + "}";
  }

  /** Puts the COM names of this class and its members into the name mappings. */
  void saveNameMappings() {
    // Existing entries, "" included, are kept; only missing ones get the current COM name.
    if (nameMappings.get(sourceClass.toString()) == null) {
      nameMappings.put(sourceClass.toString(), comName(sourceClass));
    }
    Vector members = new Vector(fields);
    members.addAll(methods);
    for (Enumeration e = members.elements(); e.hasMoreElements();) {
      Member m = (Member)e.nextElement();
      if (nameMappings.get(m.toString()) == null) {
        nameMappings.put(m.toString(), comName(m));
      }
    }
  }

  private boolean exported() {
    // A class mapped to "" writes nothing anywhere.
    return comName(sourceClass).length() > 0;
  }

  private static String odlType(Class t) {
    // Arrays nest, e.g. int[][] becomes SAFEARRAY(SAFEARRAY(long)).
    if (t.isArray()) return "SAFEARRAY(" + odlType(t.getComponentType()) + ")";
    if (t == Void.TYPE) return "void";
    if (t == Boolean.TYPE) return "VARIANT_BOOL";
    if (t == Byte.TYPE) return "unsigned char";
    if (t == Character.TYPE) return "unsigned short";
    if (t == Short.TYPE) return "short";
    // Java int is 32-bit, which is long in ODL; Java long is int64.
    if (t == Integer.TYPE) return "long";
    if (t == Long.TYPE) return "int64";
    if (t == Float.TYPE) return "float";
    if (t == Double.TYPE) return "double";
    if (t == String.class) return "BSTR";
    // Only analysed, exported classes become interface pointers; everything else becomes VARIANT.
    if (Main.classesAnalyzed.containsKey(t) && comName(t).length() > 0) return comName(t) + "*";
    return "VARIANT";
  }

  void writeTypeHeader(PrintStream odl) {
    if (exported()) {
      odl.println("    dispinterface " + comName(sourceClass) + ";");
    }
  }

  void writeConstants(PrintStream odl) {
    if (!exported() || constants.size() == 0) {
      return;
    }
    odl.println("    module " + comName(sourceClass) + "Constants {");
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      Field f = (Field)e.nextElement();
      Object value = constants.get(f);
      if (value != null && comName(f).length() > 0) {
        if (value instanceof String) value = "\"" + value + "\"";
        // A char is written as its code, e.g. 'A' as 65; a boolean as the VARIANT_BOOL values -1
        // and 0.
        if (value instanceof Character) value = Integer.valueOf(((Character)value).charValue());
        if (value instanceof Boolean) value = ((Boolean)value).booleanValue() ? "-1" : "0";
        odl.println("        const " + odlType(f.getType()) + " " + comName(f) + " = " + value + ";");
      }
    }
    odl.println("    };");
    odl.println("");
  }

  void writeIdlFile(PrintStream odl) {
    if (!exported()) {
      return;
    }
    odl.println("    [uuid(" + getIid() + "), helpstring(\"" + sourceClass.getName() + "\")]");
    odl.println("    dispinterface " + comName(sourceClass) + " {");
    odl.println("        properties:");
    // Ids count every field and then every method, exported or not, so a member keeps its id when
    // others are unmapped.
    int id = 0;
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      Field f = (Field)e.nextElement();
      id++;
      if (comName(f).length() > 0) {
        // Final fields become readonly properties.
        odl.println("            [id(" + id + ")" + (Modifier.isFinal(f.getModifiers()) ? ", readonly" : "")
            + "] " + odlType(f.getType()) + " " + comName(f) + ";");
      }
    }
    odl.println("        methods:");
    for (Enumeration e = methods.elements(); e.hasMoreElements();) {
      Method m = (Method)e.nextElement();
      id++;
      if (comName(m).length() > 0) {
        String params = "";
        Class[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
          // Parameters are named p0, p1, and so on.
          params += (i > 0 ? ", " : "") + "[in] " + odlType(p[i]) + " p" + i;
        }
        odl.println("            [id(" + id + ")] " + odlType(m.getReturnType()) + " " + comName(m) + "(" + params + ");");
      }
    }
    odl.println("    };");
    odl.println("");
  }

  /** Writes a class of Main.structClasses as a structure, and its IID line. */
  void writeJavaWrapper(PrintStream idl, PrintStream odl, String typelibUuid) {
    odl.println("    [uuid(" + getIid() + ")]");
    odl.println("    typedef struct " + comName(sourceClass) + " {");
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      Field f = (Field)e.nextElement();
      // Only non-static, exported fields become structure members.
      if (!Modifier.isStatic(f.getModifiers()) && comName(f).length() > 0) {
        odl.println("        " + odlType(f.getType()) + " " + comName(f) + ";");
      }
    }
    odl.println("    } " + comName(sourceClass) + ";");
    // One line per structure: the class name, its braced IID and the braced type-library uuid.
    idl.println(sourceClass.getName() + " " + formatUuid(getIid()) + " " + formatUuid(typelibUuid));
  }

  /** Whether generated source can name t. */
  private static boolean visible(Class t) {
    while (t.isArray()) {
      t = t.getComponentType();
    }
    // Nameable only if public with a canonical name, and every enclosing class is too; local and
    // anonymous classes have no canonical name.
    return t.isPrimitive() || (t.getCanonicalName() != null && Modifier.isPublic(t.getModifiers())
        && (t.getEnclosingClass() == null || visible(t.getEnclosingClass())));
  }

  private static boolean identifier(String s) {
    // Rejects keywords such as "class", which isIdentifier alone would accept.
    return SourceVersion.isIdentifier(s) && !SourceVersion.isKeyword(s);
  }

  /**
   * Writes the wrapper of this class, named by its COM name, into outputPath:
   * a class in the type library's package that hands each exported member on
   * to the wrapped object. Sets wrappersWillNotCompile where it cannot compile.
   */
  void generate(TextField field, String outputPath) throws IOException {
    String name = comName(sourceClass);
    // Unexported classes get no file.
    if (name.length() == 0) {
      return;
    }
    report(field, Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass.getName()));
    // compiles starts as whether the class and package can be named, and afterwards can only drop
    // to false.
    boolean compiles = identifier(name) && visible(sourceClass)
        && (packageName.length() == 0 || SourceVersion.isName(packageName));
    // Generated source needs the canonical spelling, e.g. a.B.C rather than a.B$C.
    String target = sourceClass.getCanonicalName();
    Vector signatures = new Vector();
    StringBuffer sb = new StringBuffer();
    if (packageName.length() > 0) {
      line(sb, "package " + packageName + ";");
      line(sb, "");
    }
    line(sb, "/** Wrapper of " + sourceClass.getName() + " for COM. */");
    line(sb, "public class " + name + " {");
    line(sb, "    private " + target + " target;");
    line(sb, "");
    line(sb, "    public " + name + "(" + target + " target) {");
    line(sb, "        this.target = target;");
    line(sb, "    }");
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      Field f = (Field)e.nextElement();
      String comName = comName(f);
      if (comName.length() > 0) {
        String type = f.getType().getCanonicalName();
        // Static members are reached through the class, others through the wrapped object.
        String owner = (Modifier.isStatic(f.getModifiers()) ? target : "target") + "." + f.getName();
        // Accessors are get/set plus the COM name, e.g. getCount and setCount.
        compiles &= visible(f.getType()) && identifier("get" + comName);
        compiles &= member(sb, signatures, type, "get" + comName, "", "", "return " + owner + ";");
        // Final fields get no setter.
        if (!Modifier.isFinal(f.getModifiers())) {
          compiles &= member(sb, signatures, "void", "set" + comName, type + " value", "", owner + " = value;");
        }
      }
    }
    for (Enumeration e = methods.elements(); e.hasMoreElements();) {
      Method m = (Method)e.nextElement();
      String comName = comName(m);
      if (comName.length() > 0) {
        String params = "";
        String args = "";
        Class[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++) {
          params += (i > 0 ? ", " : "") + p[i].getCanonicalName() + " p" + i;
          args += (i > 0 ? ", " : "") + "p" + i;
          compiles &= visible(p[i]);
        }
        String throwsClause = "";
        Class[] ex = m.getExceptionTypes();
        for (int i = 0; i < ex.length; i++) {
          throwsClause += (i > 0 ? ", " : " throws ") + ex[i].getCanonicalName();
          compiles &= visible(ex[i]);
        }
        Class ret = m.getReturnType();
        String call = (Modifier.isStatic(m.getModifiers()) ? target : "target") + "." + m.getName() + "(" + args + ");";
        compiles &= visible(ret) && identifier(comName);
        // Primitive and void return types have canonical names too, e.g. int or void.
        compiles &= member(sb, signatures, ret.getCanonicalName(), comName, params, throwsClause,
            (ret == Void.TYPE ? "" : "return ") + call);
      }
    }
    line(sb, "}");
    // The file is written, overwriting any earlier one, even when it will not compile; the flag
    // and the report follow.
    PrintStream out = new PrintStream(new FileOutputStream(new File(outputPath, name + ".java")));
    out.print(sb);
    out.close();
    if (!compiles) {
      wrappersWillNotCompile = true;
      report(field, Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, sourceClass.getName()));
    }
  }

  /** Adds a wrapper method; false where one of the same name and parameters is there already. */
  private static boolean member(StringBuffer sb, Vector signatures, String type, String name,
      String params, String throwsClause, String body) {
    // Parameter names are dropped: "m" with "int p0, java.lang.String p1" gives "m(int,
    // java.lang.String)".
    String signature = name + "(" + params.replaceAll(" (p[0-9]+|value)", "") + ")";
    line(sb, "");
    // A duplicate is still written; the false result marks the file as not compiling.
    line(sb, "    public " + type + " " + name + "(" + params + ")" + throwsClause + " {");
    line(sb, "        " + body);
    line(sb, "    }");
    if (signatures.contains(signature)) {
      return false;
    }
    signatures.addElement(signature);
    return true;
  }

  private static void line(StringBuffer sb, String s) {
    sb.append(s).append(lineSeparator);
  }

  private static void report(TextField field, String text) {
    // With no text field, progress goes to standard output.
    if (field != null) {
      field.setText(text);
    } else {
      System.out.println(text);
    }
  }
}
