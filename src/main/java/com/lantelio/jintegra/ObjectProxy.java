package com.lantelio.jintegra;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server side of an exported Java object: it calls the object's
 * methods for IDispatch (members by name, DISPIDs from 1 in the order of
 * the sorted upper-case names, properties through get/is/set) and for
 * vtable interfaces (by MemberDesc), and finds the listener methods that
 * serve its connection points.
 */
abstract class ObjectProxy {
  // ms an export outlives its last client reference; 0 releases it at once
  static long releaseDelay;
  /**
   * Sorted upper-case member names per class, computed once, so a class's DISPIDs stay fixed while
   * it is cached.
   */
  private static Hashtable namesByClass = new Hashtable();

  Object target;
  Object peer;
  // -1 disabled, 0 idle, else the time at which the export is released
  long releaseTime;
  // outgoing IID -> ProxyDispatchTable
  Hashtable connectionPoints = new Hashtable();
  private Hashtable intermediaries = new Hashtable();
  private Object threadContext;
  private Object source;

  ObjectProxy(Object target, Object threadContext) {
    this.target = target;
    this.threadContext = threadContext;
  }

  Object getThreadContext() {return threadContext;}

  /** The event source this object, a sink, is advised on. */
  void setSource(Object source) {this.source = source;}

  abstract void release();

  /** The Java class name described for an interface, or null. */
  static String interfaceNameOf(Uuid iid) {
    InterfaceDesc desc = InterfaceDesc.forIid(iid);
    return desc == null || desc.javaClass == null ? null : desc.javaClass.getName();
  }

  Class loadClass(String name) {
    if (name == null)
      return null;
    try {
      // Resolves through the target's own class loader, with initialization, so classes visible
      // only to it are found; a missing class gives null.
      return Class.forName(name, true, target.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** The listener interface for a class: the class itself, or the first interface it implements. */
  Class listenerInterfaceOf(Class c) {
    if (c == null || c.isInterface())
      return c;
    Class[] interfaces = c.getInterfaces();
    // A class implementing no interface gives null; only its first interface is considered.
    return interfaces.length == 0 ? null : interfaces[0];
  }

  /** The target's public add...(listener) method for a listener interface. */
  Method findAddListenerMethod(String name, Class listener) {
    if (listener == null)
      return null;
    Method[] methods = target.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      Class[] types = methods[i].getParameterTypes();
      // The parameter type must equal the listener exactly; a method taking a supertype does not
      // match.
      if (methods[i].getName().startsWith("add") && types.length == 1 && types[0] == listener)
        return methods[i];
    }
    return null;
  }

  /** The remove...(listener) method that matches an add...(listener) method. */
  Method findRemoveListenerMethod(Method add) {
    if (add == null)
      return null;
    try {
      // addFooListener maps to removeFooListener with the same parameter types; null when there is
      // none.
      return target.getClass().getMethod("remove" + add.getName().substring(3), add.getParameterTypes());
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** Serves an interface through another object (a plug-in) in place of the target. */
  void addIntermediary(Uuid iid, Object impl) {
    intermediaries.put(iid, impl);
  }

  /** Loads the interfaces of the target, whose static initializers register their descriptions. */
  void loadInterface(Uuid iid) {
    // Nothing to do once the interface is described or was already loaded.
    if (InterfaceDesc.forIid(iid) != null || InterfaceDesc.isLoaded(iid))
      return;
    Class[] interfaces = target.getClass().getInterfaces();
    // Only interfaces the target's class declares directly are loaded, not those of its
    // superclasses.
    for (int i = 0; i < interfaces.length; i++)
      loadClass(interfaces[i].getName());
  }

  private static String memberName(Method m) {
    String n = m.getName();
    int params = m.getParameterTypes().length;
    // The length tests keep a bare get, set or is as the name, and setX() or getX(a) stay whole.
    // Example: getName gives Name, isOn gives On.
    if (n.length() > 3 && (n.startsWith("get") && params == 0 || n.startsWith("set") && params == 1))
      return n.substring(3);
    if (n.length() > 2 && n.startsWith("is") && params == 0)
      return n.substring(2);
    return n;
  }

  /**
   * A getter, setter and plain method of the same name share one entry, so one DISPID. Example:
   * close(), getName(), setName(String), isVisible() give CLOSE=1, NAME=2, VISIBLE=3.
   */
  private String[] names() {
    Class c = target.getClass();
    String[] names = (String[]) namesByClass.get(c);
    if (names == null) {
      Vector v = new Vector();
      Method[] methods = c.getMethods();
      for (int i = 0; i < methods.length; i++) {
        // Object's own methods and static methods get no DISPID.
        if (methods[i].getDeclaringClass() == Object.class || Modifier.isStatic(methods[i].getModifiers()))
          continue;
        String name = memberName(methods[i]).toUpperCase();
        if (!v.contains(name))
          v.addElement(name);
      }
      names = new String[v.size()];
      v.copyInto(names);
      java.util.Arrays.sort(names);
      namesByClass.put(c, names);
    }
    return names;
  }

  /** The DISPID of a member name (upper case), or -1. */
  int getIdOfName(String upperName) {
    // Matching is exact after trimming, so the caller must already have upper-cased the name.
    upperName = upperName.trim();
    String[] names = names();
    for (int i = 0; i < names.length; i++)
      if (names[i].equals(upperName))
        return i + 1;
    return -1;
  }

  /** IDispatch::Invoke: wFlags 1 method, 2 property get, 4/8 property put. */
  Variant performIDispatchInvoke(int dispId, long wFlags, Variant[] params) throws AutomationException {
    String[] names = names();
    // DISPIDs run from 1 to the number of names; anything else is an unknown member.
    if (dispId < 1 || dispId > names.length)
      throw new AutomationException(0x80020003L);
    String name = names[dispId - 1];
    Object[] args = new Object[params.length];
    for (int i = 0; i < params.length; i++)
      args[i] = params[i] == null ? null : params[i].getVARIANT();
    Method[] methods = target.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      // Overloads are told apart only by parameter count; the first public method with that count
      // and member name is taken.
      if (m.getParameterTypes().length != args.length || !memberName(m).equalsIgnoreCase(name))
        continue;
      // A put is a set method whose name differs from its member name, so setX() with no parameter
      // counts as a plain method.
      boolean put = m.getName().startsWith("set") && !m.getName().equalsIgnoreCase(name);
      // Put flags (4 or 8) only reach setters; flags 1 or 2 only reach getters and plain methods.
      if (put != ((wFlags & 12) != 0))
        continue;
      Object result = invoke(m, target, args);
      // A void method gives null rather than an empty Variant.
      return m.getReturnType() == void.class ? null : new Variant(name, Variant.VT_VARIANT, result);
    }
    throw new AutomationException(0x80020003L);
  }

  /** A call on a vtable interface: the member at an opnum, on the target or the interface's intermediary. */
  Object invokeMember(InterfaceDesc desc, int opnum, Object[] args) throws AutomationException {
    MemberDesc md = desc.getMember(opnum);
    // An intermediary added for the interface takes the call in place of the target.
    Object on = intermediaries.get(desc.iid);
    if (on == null)
      on = target;
    Method m = md.method;
    Method[] methods = on.getClass().getMethods();
    // When the member has no bound Method, the first public method of the same name (any case) and
    // argument count is used.
    for (int i = 0; m == null && i < methods.length; i++)
      if (methods[i].getName().equalsIgnoreCase(md.name) && methods[i].getParameterTypes().length == args.length)
        m = methods[i];
    if (m == null)
      throw new AutomationException(0x80020003L);
    return invoke(m, on, args);
  }

  private static Object invoke(Method m, Object on, Object[] args) throws AutomationException {
    Class[] types = m.getParameterTypes();
    for (int i = 0; i < args.length; i++)
      if (args[i] instanceof Number && types[i] != args[i].getClass() && !types[i].isInstance(args[i]))
        args[i] = toType((Number) args[i], types[i]);
    try {
      // Lets public methods declared in a non-public class be called through reflection.
      m.setAccessible(true);
      return m.invoke(on, args);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      // An AutomationException from the target keeps its own code; any other throwable is wrapped
      // with its class name and message.
      if (t instanceof AutomationException)
        throw (AutomationException) t;
      throw new AutomationException(0x80020009L, t.getClass().getName(), t.getMessage());
    } catch (Exception e) {
      throw new AutomationException(0x80020005L, null, e.toString());
    }
  }

  private static Object toType(Number n, Class t) {
    if (t == int.class || t == Integer.class) return Integer.valueOf(n.intValue());
    if (t == short.class || t == Short.class) return Short.valueOf(n.shortValue());
    if (t == long.class || t == Long.class) return Long.valueOf(n.longValue());
    if (t == float.class || t == Float.class) return Float.valueOf(n.floatValue());
    if (t == double.class || t == Double.class) return Double.valueOf(n.doubleValue());
    if (t == byte.class || t == Byte.class) return Byte.valueOf(n.byteValue());
    // Any other parameter type, such as Object or Number, gets the number unchanged.
    return n;
  }
}
