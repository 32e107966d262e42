/*
 * Implements License by forwarding check to the verifier object and method name stored by
 * initialize, so initialize must run first. The method is found reflectively with two parameters
 * of the class cached in stringClass. All failures, and all non-nested calls, surface as a
 * LicenseException.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

  //
  // Forwards license checks to a verifier object by calling the named method on it.
  //
  public class ReflectiveLicense implements License {

    protected Object verifier = null;
    protected Object methodName = null;

    protected void initialize(Object verifier,Object methodName) {
      this.verifier=verifier;
      this.methodName=methodName;
    }

    /**
     * Returns true only when nested is true and the invoked method completes. If initialize was
     * never called, verifier is null, getClass throws NullPointerException, and the catch turns it
     * into a LicenseException.
     */
    public boolean check(boolean nested,StringBuffer object,StringBuffer properties) {
      if (nested) {
        //Forward the call to the verifier
        try {
          Class verifierClass=verifier.getClass();
          // The first entry loads and caches the class when stringClass is null, so the second
          // entry reuses that cached value.
          Class [] arclass = {
              stringClass==null?(ReflectiveLicense.stringClass=ReflectiveLicense.loadClass(decode(""))):stringClass,
              stringClass==null?(ReflectiveLicense.stringClass=ReflectiveLicense.loadClass(decode(""))):stringClass};
          Object params[]={object,properties};
          // getMethod finds only public methods; a missing method or a non-String methodName fails
          // here and goes to the catch.
          Method method=verifierClass.getMethod((String)methodName,arclass);
          method.invoke(verifier,params);
          return true;
        }
        catch(Throwable e) {
          JintegraHelpers.logError(e);
          if (e instanceof LicenseException)
             throw new LicenseException(e.getMessage());
          // The verifier's own exception arrives wrapped, so it is unwrapped to pass its
          // LicenseException message through.
          if (e instanceof InvocationTargetException) {
            InvocationTargetException ite=(InvocationTargetException)e;
            JintegraHelpers.logError(ite.getTargetException());
            if (ite.getTargetException() instanceof LicenseException)
              throw new LicenseException(ite.getTargetException().getMessage());
          }
          throw new LicenseException(decode("")
              );
        }
      } //nested
      throw new LicenseException(decode(""));
    } //check


    //
    // Cached parameter class, loaded by name on first use
    //
    static Class stringClass;

    /**
     * A missing class becomes NoClassDefFoundError; inside check this Error is still caught by the
     * Throwable handler.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      }
      catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 127;
            break;
          case 1:
            key = 106;
            break;
          case 2:
            key = 116;
            break;
          case 3:
            key = 39;
            break;
          default:
            key = 122;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
    }
  }
