package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

 /*
  Checks the license for a given object: the object is serialized and digested,
  the license object is loaded and, if a key is configured, the last license
  check is started in the background. Errors are logged, not thrown.
 */
public class ObjectLicenseChecker implements LicenseMarker {

  protected ObjectLicenseChecker() {
  }

  protected void checkLicense(Object target) {
    try {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      ObjectOutputStream byteStream = new ObjectOutputStream(bytesOut);
      byteStream.writeObject(target);
      String digest = com.dorrotor.license.Acme.Crypto.a.c(bytesOut.
          toByteArray());

      JintegraHelpers.digest(digest);
      Object license = null;

      ProviderEntry lic = (ProviderEntry) Container.getValue( decode("") );

      JintegraHelpers.loadLicenseObject(this);

      //JintegraLastCheck
      String val = JintegraHelpers.lookup(decode(""));
      if (val!=null && !val.equals("")) {
        JintegraLastCheck.IntChk ic=new JintegraLastCheck.IntChk(this);
        ic.licenseKey=val;
        try {
	      Thread t = new Thread(ic);            
          t.setDaemon(true);
	      t.start();
        } 
	    catch (Throwable e) {
           ic.run();
	    }
      }

    }
    catch (Exception ex) {
      JintegraHelpers.logError(ex);
    }
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 98;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 30;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
