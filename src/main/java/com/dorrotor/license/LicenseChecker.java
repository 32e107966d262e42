package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * LicenseChecker - base class for all the "-Checker" classes.
 */

 /* package */ abstract class LicenseChecker
 {
 	protected /* final */ Vector  entries;				// stack entries
 	protected /* final */ String  lineSeparator;
 	
 	/**
 	 * LicenseChecker constructor - initializes the list of call stack
 	 * entries and the separator used to split the stack trace.
 	 */
 	protected LicenseChecker()
 	{
 		entries = new Vector();
 		lineSeparator = "";
 		
 		try
 		{
 			System.getProperty(decodeString(""));
 		}
 		catch (Exception ex)
 		{
 			lineSeparator = "\n";
 		}
 	}
 	
 	
 	/**
 	 * doCheck - all subclasses of LicenseChecker must implement dochecks
 	 *
 	 * @param lic	the license string rendered into ASCII.
 	 * @param ident the identifying string as rendered into ASCII.
 	 * @return boolean true if the license has succeeded, otherwise false.
 	 */
 	public abstract boolean doCheck(StringBuffer lic, StringBuffer ident);
 	
 	
 	/**
 	 * captureCallStack - records the current call stack as entries.
 	 */
 	protected void captureCallStack()
 	{
		entries.removeAllElements();
		
		ByteArrayOutputStream os = null;
		Throwable 	x = new Exception();
		os = new ByteArrayOutputStream();
       	PrintWriter out = new PrintWriter(os);
 		x.fillInStackTrace();
 		x.printStackTrace(out);
 		out.flush();
 		
 		String stackBlock = os.toString();
 		
 		// split the stack trace up by lineSeparator
 		
 		splitLines(stackBlock);
 	}
 	
 	private void splitLines(String x)
 	{
		for(StringTokenizer lineTokenizer = new StringTokenizer(x,lineSeparator);
			lineTokenizer.hasMoreTokens();)
	 	{
 			String lineToken = lineTokenizer.nextToken();
	 		entries.addElement(lineToken);
 		}
 	}
 	
 	
 	/**
 	 * containsEntry - determine whether a string constant is in
 	 * the call stack
 	 */ 	
 	protected boolean containsEntry(String key)
 	{
 		for(int i = 0; i < entries.size(); ++i)
 		{
 			String entry = (String)entries.elementAt(i);
 			
 			boolean check = false;
 			check = entry.equals(key);
 			
 			if (check)
 				return true;
			
 			// Otherwise, perform a LIKE style search on the string
 			int keyLength = key.length();
 			int entryLength = entry.length();
			
			if (keyLength > entryLength)
				continue;
			
			for(int j = 0;j < entryLength - keyLength - 1; ++j)
			{
				if (entry.substring(j, j + keyLength).equals(key))
					return true;
			}
 		}
 		
 		return false;
 	}
 	 	
 	
 	/**
 	 * isExpired - does the seed indicate that the license has
 	 * expired.
 	 *
 	 * @param seed the license seed value (date of issue).
 	 * @param days the number of days for which the license is issued.
 	 */
 	protected boolean isExpired(String seed,
 								int days)
 	{
 		try
 		{
			Date build = new Date(Long.parseLong(seed));
			
			long bp = build.getTime();
			long ci = new Date().getTime();
			
			long diff = ci - bp;
			
			if ((diff / 1000) > (days * 24 * 60 * 60))
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			JintegraHelpers.logError(e);
			
			// mal-formed seed
			return true;
		}
	}


	/**
	 * daysSince - return the number of days since a specified date.
	 *
	 * @param seed the license seed value - offset in milliseconds from Jan. 1, 1970.
	 * @return the number of days.
	 */
	protected int daysSince(String seed)
	{
 		try
 		{
			Date build = new Date(Long.parseLong(seed));
			long bp = build.getTime();
			long ci = new Date().getTime();
			long diff = ci - bp;
			diff = diff / 1000;
			diff = diff / 60;
			diff = diff / 60;
			diff = diff / 24;
			return (int)diff;
		}
		catch (NumberFormatException e)
		{
			JintegraHelpers.logError(e);
			
			// mal-formed seed
			return 0;
		}
	}


 	private static String decodeString(String stringToDecode)
	{
		char [] x = stringToDecode.toCharArray();
		
		for (int i = 0, count = x.length; i < count; ++i)
		{
			switch (i % 5)
			{
				case 0:
					x[i] ^= '\u0017';
					break;
				
				case 1:
					x[i] ^= 'k';
					break;
				
				case 2:
					x[i] ^= '\\';
					break;
				
				case 3:
					x[i] ^= '^';
					break;
				
				default:
					x[i] ^= 52;
					break;
			}
		}
		
		return new String(x);
	}	

}
