/*
 * Decides at startup whether a stored license lets this program run, printing notices or ending
 * the process otherwise. doCheck drives everything: it reads the license entries held in
 * Container, prefers an entry chosen by hostId, falls back to findValidLicense, then applies
 * checkVersion, checkEnvironment and the inherited isExpired. Accepted paths call some of
 * reportCheck, showBanner and showExpiryBanner, and some also call startWatchdog, whose thread
 * runs run() and exits two hours later. Both banner methods share the static bannerShown flag.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

class JintegraLicenseChecker
      extends LicenseChecker      
  implements LicenseMarker, 
             Serializable, Runnable
{
  // true until the banner has been shown once
  private static boolean bannerShown = true;

  protected JintegraLicenseChecker()
  {
  }

  // check that the license exists and has not expired.  Print an error
  // message if it has  
  public boolean doCheck(StringBuffer msg1
                        ,StringBuffer msg2)
  {
    // Any failure to build the manager, read the entries or cast an element lands in the catch
    // below; the loop appends each entry's text to msg2 and never touches msg1.
    try
    {
      new JintegraLicenseManager();
      SecureVector v = (SecureVector)Container.getValue(decodeString2(""));
      for (int i = 0; i < v.size(this); i++)
        msg2.append(((JintegraProductSpecificLicenseImpl)v.elementAt(this,i)).toString());
    }
    catch (Exception error)
    {
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      // Exits with status 0 instead of throwing, so callers of doCheck never see this failure as
      // an exception.
      System.exit(0);
    }
    // check that the license exists for this particular hostid
    JintegraProductSpecificLicenseImpl entry = findMatchingLicense();
    if (null != entry)
    {
      // this license has matched the hostid.
      // check the version information
      checkVersion(entry);
      checkEnvironment(entry);
      if (entry.licenseDetails.licenseType.equals (decodeString2("")))
      {
        // check if it has expired
        boolean isExpired = isExpired(entry.licenseDetails.issueDate,entry.instanceCount);
        // An expired matched entry is not fatal alone: a usable entry from findValidLicense may
        // still allow the run, and if that entry fails the type test below, control falls through
        // to the checks after this block using the original entry.
        if (isExpired)
        {
          // search to see if there is a non expired license lying around
          JintegraProductSpecificLicenseImpl valid = findValidLicense();
          if (null == valid)
            throw new LicenseException(decodeString2(""));
          if (valid.hostId.equals (decodeString2("")))
            throw new LicenseException(decodeString2(""));
          if (valid.licenseDetails.licenseType.equals (decodeString2("")))
            if (isExpired(valid.licenseDetails.issueDate,valid.instanceCount))
              throw new LicenseException(decodeString2(""));
            else
            {
              // Unlike the unexpired branch below, this path skips reportCheck and skips
              // checkVersion on the replacement entry.
              showExpiryBanner(valid);
              // The watchdog ends the process two hours later, so this acceptance is time-limited.
              startWatchdog();
              return true;
            } 
        }
        else
        {
          showExpiryBanner(entry);
           reportCheck();
           startWatchdog();
           return true;
        }
      }
      // Reached when the type test above failed, or when the expired branch fell through without
      // returning.
      if (entry.licenseDetails.licenseType.equals (decodeString2("")))
           showBanner(entry);
      reportCheck();
      return true;
    }
    
    // no license matches this host, look for another usable one
    entry = findValidLicense();
    if (null == entry)
      throw new LicenseException(decodeString2(""));
    // check the version number
    checkVersion(entry);
    if (entry.hostId.equals (decodeString2("")))
      throw new LicenseException(decodeString2(""));
    if (entry.licenseDetails.licenseType.equals (decodeString2("")))
    {
      // a time-limited license must not have expired
      if (isExpired(entry.licenseDetails.issueDate,entry.instanceCount))
        throw new LicenseException(decodeString2(""));
      showExpiryBanner(entry);
    }
    reportCheck();
    return true;
  }



  // Check if the license matching the host id exists
  // return it otherwise return null
  private JintegraProductSpecificLicenseImpl findMatchingLicense()
  {
    // obtain the vector of product specific licenses
    SecureVector v = (SecureVector)Container.getValue(decodeString2(""));
    // Returns the first entry whose hostId equals the decoded key, so vector order settles
    // duplicates; an empty vector yields null.
    for (int i = 0; i < v.size(this); i++)
    {
      JintegraProductSpecificLicenseImpl entry = (JintegraProductSpecificLicenseImpl)v.elementAt(this,i);
      if (entry.hostId.equals (decodeString2("")))
        return entry;
    }
    return null;
  }

  private void checkVersion(JintegraProductSpecificLicenseImpl entry)
  {
// get the version number
      int version  = JintegraHelpers.parseVersion(Version.getVersion());

      // The license must cover the running version or newer: licensedVersion 5 with a parsed
      // running version of 6 throws, with a message built from productName and the raw version
      // string.
      if (entry.licensedVersion < version)
      {
        String msg = new StringBuffer()
                    .append(decodeString2(""))
                    .append(entry.productName)
                    .append(decodeString2(""))
                    .append(Version.getVersion())
                    .append(decodeString2(""))
                    .append(decodeString2(""))
                    .toString();
        throw new LicenseException(msg);
      }
  }

  private void checkEnvironment(JintegraProductSpecificLicenseImpl entry)
  {
    // Uses equalsIgnoreCase, while every other type test here uses equals, so letter case matters
    // elsewhere but not in this one.
    if (entry.licenseDetails.licenseType.equalsIgnoreCase(decodeString2("")))
    {
      if (probeClassOne())
        throw new LicenseException(decodeString2(""));
      if (probeClassTwo())
        throw new LicenseException(decodeString2(""));
      if (probeClassThree())
        throw new LicenseException(decodeString2(""));
    }
  }



  /**
   * Reports whether a named class can be loaded; Class.forName also initializes a found class,
   * running its static initializer.
   */
  private boolean probeClassOne()
  {
    try
    {
      Class.forName(decodeString2(""));
      return true;
    }
    catch (ClassNotFoundException c)
    {
      return false;
    }
  }

  private boolean probeClassTwo()
  {
    try
    {
      Class.forName(decodeString2(""));
      return true;
    }
    catch (ClassNotFoundException c)
    {
      return false;
    }
  }
  
  private boolean probeClassThree()
  {
    try
    {
      Class.forName(decodeString2(""));
      return true;
    }
    catch (ClassNotFoundException c)
    {
      return false;
    }
  }


  private JintegraProductSpecificLicenseImpl findEntryByEdition()
  {
    // obtain the vector of product specific licenses
    SecureVector v = (SecureVector)Container.getValue(decodeString2(""));
    for (int i = 0; i < v.size(this); i++)
    {
      JintegraProductSpecificLicenseImpl entry = (JintegraProductSpecificLicenseImpl)v.elementAt(this,i);
      if (entry.licenseDetails.licenseType.equals (decodeString2("")))
        return entry;
    }
    return null;
  }

  // get the first non expired license for this particular host
  private JintegraProductSpecificLicenseImpl findValidLicense()
  {
    captureCallStack();
    // obtain the vector of product specific licenses
    SecureVector v = (SecureVector)Container.getValue(decodeString2(""));
    for (int i = 0; i < v.size(this); i++)
    {
      JintegraProductSpecificLicenseImpl entry = (JintegraProductSpecificLicenseImpl)v.elementAt(this,i);
      String s;
      // Entries whose hostId equals neither decoded key are skipped; for the rest, hostName goes
      // to the inherited containsEntry, and the first accepted entry is returned.
      if (entry.hostId.equals (decodeString2("")))
        s = entry.hostName;
      else
      if (entry.hostId.equals (decodeString2("")))
        s = entry.hostName;
      else
        continue;
      if (containsEntry(s))
        return entry;
    } 
    return null;
  }


  private void showBanner(JintegraProductSpecificLicenseImpl entry)
  {
    if (bannerShown)
    {
      System.err.println("\n");
      Banner.printBanner();
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      bannerShown = false;
    }
  }
  
  private void showExpiryBanner(JintegraProductSpecificLicenseImpl entry)
  {
    if (bannerShown)
    {     
      // The elapsed day count is placed between two decoded fragments in the third notice line.
      int daysSoFar = daysSince(entry.licenseDetails.issueDate);
      System.err.println("\n");
      Banner.printBanner();
      System.err.println(decodeString2(""));
      System.err.println(decodeString2("")); 
      System.err.println(new StringBuffer()
                        .append(decodeString2(""))
                        .append(daysSoFar)
                        .append(decodeString2(""))
                        .toString());
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      bannerShown = false;
    }
  }

  // start a daemon thread that ends the program after two hours
  private void startWatchdog()
  {
    try
    {
      // The thread runs this object's run(); as a daemon it does not keep the JVM alive once other
      // threads end, and any failure to start is silently ignored.
      Thread t = new Thread(this);
      t.setDaemon(true);
      t.start();
    }
    catch (Throwable t)
    {
    }
  }

  // hand this check over to the license verifier
  private void reportCheck()
  {
    // A fresh ObjectLicenseChecker receives this checker on each call; nothing is kept.
    ObjectLicenseChecker o = new ObjectLicenseChecker();
    o.checkLicense(this);
  }

  public void run()
  {
    // 2*ONE_HOUR is 7,200,000 ms, well within int range.
    final int ONE_HOUR = 60*60*1000; // in milliseconds
    try
    {
      Thread.sleep( 2*ONE_HOUR );// wait for two hours
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      System.err.println(decodeString2(""));
      // Status 0 again; an interrupted sleep jumps to the empty catch, so the thread then ends
      // without printing or exiting.
      System.exit(0);
    }
    catch (Exception x)
    {
    }
  }
    /**
     * XORs each character with the key character at index i mod 5, so position 7 uses key index 2;
     * applying it twice returns the input unchanged.
     */
    private static String decodeString2(final String s) {
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            final int n = i;
            charArray[n] ^= "\"/s~\u007f".charAt(i % "\"/s~\u007f".length());
        }
        return new String(charArray);
    }
}
