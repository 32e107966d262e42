package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/** VariantEnumeration provides a wrapper around COM enumerations.
* It implements the Enumeration interface.  When prefetching is enabled it
* fetches one element ahead, so that it always knows whether there is another
* element available or not.
*/
public class VariantEnumeration extends Dispatch implements Enumeration {

  private boolean hasPending = true;
  private Object pendingElement=null;
  static boolean prefetch = false;
  static {
    try {
      Class.forName(decodeString (""));
    } catch (Throwable t) {
    }
    prefetch = Settings.prefetchEnumerations();
  }
  protected String getJintegraVersion()
  {
    return Messages.INTERNAL_VERSION;
  }
  public VariantEnumeration(Object disp)
    throws IOException
  {
    super(disp, decodeString (""));
    if (prefetch) {
      pendingElement = fetchNext();
      hasPending = pendingElement!=null;
    }
  }

/** With prefetching this method always knows whether there is another element available or not.
Without it, it stays true until a fetch finds no element.
@return true if there is an unfetched element, false if not.
*/
  public boolean hasMoreElements()
  {
    return hasPending;
  }
/** Fetch the next element from the enumeration.
* @return The next element.
*/
  public Object nextElement()
    throws NoSuchElementException
  {
    if (!hasPending)
      throw new NoSuchElementException();
    Object futureElement = fetchNext();
    if (prefetch) {
      Object presentElement=pendingElement;
      pendingElement=futureElement;
      if (futureElement==null) hasPending=false;
      return presentElement;
    } else {
      if (futureElement==null) {
        hasPending=false;
        throw new NoSuchElementException();
      }
      return futureElement;
    }
  }

  private Object fetchNext()
  {
    Object result[]={null};
    Object objects[]={null};
    int fetched[]={0};
    Object params[]={new Integer(1),objects,fetched,result};
    try {
      vtblInvoke(decodeString (""),3,params);
      if (fetched[0]==0) return null;
      if (objects[0] instanceof Object[])
        return ((Object[])objects[0])[0];
      else
        return objects[0];
    } catch (IOException e) {
      // treated as the end of the enumeration
      return null;
    }
  }

  private static String decodeString ( String codedString)
  {
    char[] chars= codedString.toCharArray ();
    int length= chars.length;
    for (int i= 0; i<length; i++) {
      char codedChar= chars[i];
      int xorValue;
      switch (i%5) {
        case     0:     xorValue  =  (int)0x0f;     break;
        case     1:     xorValue  =  (int)0x5e;     break;
        case     2:     xorValue  =  (int)0x15;     break;
        case     3:     xorValue  =  (int)0x6b;     break;
        default:     xorValue  =  (int)0x0f;     break;
      }
      int normalValue= codedChar^xorValue;
      chars[i]= (char)normalValue;
    }
    return new String (chars);
  }
}
