/*
 * Static helpers for a license check: a static initializer reads system properties to set a debug
 * flag and the path and file separators, and the search methods use those separators to split path
 * lists and build candidate file names. A candidate counts as found when it can be opened and
 * closed. Other helpers parse version strings, count days to an expiry timestamp and deserialize a
 * license object into Container at most once per successful load. Every literal goes through
 * decode, which XORs each character with a repeating five-value key.
 */
package com.dorrotor.license;

import java.util.StringTokenizer;

/**
 * Helper methods and constants for the license checks.
 * This class has package access specified.
 */
class JintegraHelpers {

	protected static final String emptyValueA = "";
	protected static final String emptyValueB = "";
	protected static final String emptyValueC = "";

	/**
	 * Set by the static initializer; findInPath, findDirectory and findFile tokenize on
	 * pathSeparator and join entries to names with fileSeparator.
	 */
	protected static String  pathSeparator = emptyValueA;
	protected static String  fileSeparator = emptyValueB;
	/**
	 * Must hold the serialized license before the first loadLicenseObject call that reaches
	 * deserialization.
	 */
	protected static byte[]  serializedLicense = null;               
	/**
	 * Stays true until a deserialized object has been put into Container, so a failed load is
	 * retried on the next call.
	 */
	private static boolean   pendingLoad  = true;
	private static boolean   debugEnabled = false;        

	private final static String unusedEmptyValue = emptyValueC;

	
	/**
	 * register writes under a fixed decoded key, while lookup reads under whatever key it is
	 * given.
	 */
	private static java.util.Hashtable store = new java.util.Hashtable();
	

	static Class resourceClass;
	static Class serialClass;

	static {
		// debug output is enabled only when the property has the expected value
		try
		{
			String debugEnable = System.getProperty(decode(""));
			if ((debugEnable != null)&&(debugEnable.equals(decode("")))) {
				debugEnabled = true;
			}

			pathSeparator = System.getProperty(decode(""));
			fileSeparator = System.getProperty(decode(""));
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	/**
	 * Stores base under the same decoded key both here and in Container.
	 */
	protected static void register(String base) { 
		store.put(decode(""), base); 
		Container.put(decode(""), base);
	}
	protected static String lookup(String base) { return (String) store.get(base); }

	protected static void doCheck(boolean base) 
	{
		if (!base) 
			throw new RuntimeException(decode(""));
	}

	/**
	 * Cuts at the first space (only when it is past index 0), then at a second marker, joins the
	 * first two tokens and parses the result; "3.1 build" is first cut to "3.1", and anything
	 * unparsable yields 0.
	 */
	protected static int parseVersion(String base)
	{
		if (base.indexOf(" ") > 0) base = base.substring(0, base.indexOf(" "));
		if (base.indexOf(decode("")) > 0) base = base.substring(0, base.indexOf(decode("")));
		String out = emptyValueC;
		java.util.StringTokenizer st = new StringTokenizer(base, emptyValueB);
		// joins at most the first two tokens
		for (int count = 0; st.hasMoreTokens() && count <= 1; count++)
		{
			out = out+(st.nextToken());
		}  
		try { return new Integer(out).intValue(); } catch (NumberFormatException t) { }
		return 0;
	}

	protected static void doCheck(boolean base, String s) { if (!base) throw new RuntimeException(decode("") + s); }

	/**
	 * Returns null when the property is unset, equals emptyValueB, no entry holds the file, or an
	 * exception occurs.
	 */
	protected static String locateLicense()
	{
		// Simple enough property lookup
		try
		{
			String path = System.getProperty(decode(""));
			if ((null != path) && (!path.equals(emptyValueB)))
				return findInPath(path);
		}
		catch (java.lang.Exception e)
		{
			// ignore
		}
		return null;
	}

	/**
	 * Loads and caches resourceClass on first use; unlike openResourceStream, nothing here catches
	 * exceptions.
	 */
	protected static String getResourceUrl()
	{
		return (resourceClass == null ? (resourceClass = loadClass(decode(""))) : resourceClass).
		getResource(decode("")).toString();
	}

	protected static java.io.InputStream openResourceStream()
	{
		try
		{
			return (resourceClass == null ? (resourceClass = loadClass(decode(""))) : 
				resourceClass).getResource(decode("")).openStream();
		}
		catch (java.lang.Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the first entry, with any suffix trimmed by stripExtension, whose joined file name
	 * can be opened; returns null if none can.
	 */
	protected static String findInPath(String base) 
	{
		java.util.StringTokenizer st = new java.util.StringTokenizer(base, pathSeparator);
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			token = stripExtension(token);
			String what = token + fileSeparator+decode("");
			try
			{
				java.io.FileInputStream fis = new java.io.FileInputStream(what);
				fis.close();

				return new String(emptyValueC+what);
			}
			catch (Exception e)
			{
				// try the next entry
			}
		}
		return null;
	}

	/**
	 * Checks the directory from one property first; only if the file is absent there does it walk
	 * a path-list property, returning the matching entry rather than the file path.
	 */
	protected static String findDirectory(String fileName)
	{
		String path = null;

		String dir = System.getProperty(decode(""));
		String filePath = dir + fileSeparator + fileName;
		java.io.File file = new java.io.File(filePath);
		if (!file.exists())
			path = System.getProperty(decode(""));
		else return dir;

		java.util.StringTokenizer st = new java.util.StringTokenizer(path, pathSeparator);
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			token = stripExtension(token);
			String what = token +fileSeparator+ fileName;
			try
			{
				java.io.FileInputStream fis = new java.io.FileInputStream(what);
				fis.close();

				return token;
			}
			catch (Exception e)
			{
				// try the next entry
			}
		}
		return null;
	}

	/**
	 * Same search as findDirectory, but returns the full file path.
	 */
	protected static String findFile(String fileName)
	{
		String path = null;
		String dir = System.getProperty(decode(""));
		String filePath = dir + fileSeparator + fileName;
		java.io.File file = new java.io.File(filePath);
		if (!file.exists())
			path = System.getProperty(decode(""));
		else return filePath;

		java.util.StringTokenizer st = new java.util.StringTokenizer(path, pathSeparator);
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			token = stripExtension(token);
			String what = token +fileSeparator+ fileName;
			try
			{
				java.io.FileInputStream fis = new java.io.FileInputStream(what);
				fis.close();

				return what;
			}
			catch (Exception e)
			{
				// try the next entry
			}
		}
		return null;
	}

	// days from now until the end of the period, given in milliseconds since Jan. 1, 1970
	protected static int daysRemaining(String period)
	{
		try
		{
			// Integer division truncates toward zero: 2.5 days ahead gives 2, and half a day past
			// gives 0.
			return (int) ((Long.parseLong(period) - new java.util.Date().getTime()) / 1000 / 60 / 60 / 24);
		}
		catch (NumberFormatException e)
		{
			logError(e);
			return 0;
		}
	}

	protected static String digest(String base) { 
		com.dorrotor.license.Acme.Crypto.g an = new com.dorrotor.license.Acme.Crypto.h();
		an.d(base); return an.toString();
	}

	/**
	 * Callers that are not LicenseMarker instances get a LicenseException before anything is read.
	 */
	protected static void loadLicenseObject(final Object whence)
	{
		if (!(whence instanceof LicenseMarker))
			throw new LicenseException(decode(""));

		try {
			if (pendingLoad) {
				java.io.InputStream is = new java.io.ByteArrayInputStream(serializedLicense);
				java.io.ObjectInputStream ois = new java.io.ObjectInputStream(is);

				Object obj = ois.readObject();

				Container.put((serialClass == null ? (serialClass = loadClass(decode(""))) : serialClass).
					getName(), obj);

				// Cleared only after the put succeeds, so any earlier failure leaves the load
				// pending.
				pendingLoad = false;

				ois.close();
			}
		} catch (Throwable t) {
			// Other failures are swallowed; a class missing at load time, which loadClass reports
			// as NoClassDefFoundError, surfaces as LicenseException.
			if (t instanceof NoClassDefFoundError) throw new LicenseException();
		}
	}

	protected static void logError(Throwable t)
	{
		if (debugEnabled)
		{
			System.err.println(decode(""));
			System.err.println(t.getMessage());
			t.printStackTrace();
			System.err.println(decode(""));
		}
	}
	/**
	 * For an entry over four characters ending in the decoded suffix, drops the suffix and cuts at
	 * the last separator past index 1; with "/" as separator, "/opt/lib/app" plus the suffix
	 * becomes "/opt/lib".
	 */
	private static String stripExtension(String base) 
	{
		String ret = base;
		if (ret.length() > 4)
		{
			ret = base.substring(base.length()-4, base.length());
			if (ret.equals(decode("")))
			{
				String basic = base.substring(0, base.length()-4);
				String sc = emptyValueC;
				// cut at the last separator, if there is one
				for (int pos = basic.length()-1; pos > 1; pos--)
				{
					sc = emptyValueC + basic.charAt(pos);
					if (sc.equals(fileSeparator)) return basic.substring(0, pos);
				}
				return basic;
			}
		}
		return base;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, the error loadLicenseObject maps to
	 * LicenseException.
	 */
	static Class loadClass(String what)
	{
		try
		{
			Class c = Class.forName(what);
			return c;
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * XORs character i with the key value at i % 5 (57, 122, 31, 102, 2); applying it twice
	 * returns the input.
	 */
	private static String decode(String ec)
	{ 
		char[] pe = ec.toCharArray();
		for (int op = 0, lp = pe.length; op < lp; op++)
			pe[op] = (char) (pe[op] ^ (op % 5 == 0? 57:op % 5 == 1?122:op % 5 == 2?31:op % 5 == 3?102:2));
		return new String(pe);
	}
}
