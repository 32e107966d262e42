package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

/**
 * LicenseFactory.java - obtain a license associated with any class under the protection of the JIntegra license APIs.
 */	

public class	 LicenseFactory
{
	protected static Hashtable licenseCache = new Hashtable();

	protected final static String keyPrefix  = "";
	protected final static String keySuffix  = "";


	/**
	 * getLicense() - licensed code should call this method to obtain a reference to a license.
	 *
	 * @param cl the Class we wish to license.
	 * @return	the license or null if no license is required.
	 * @throws LicenseException if the current operation is not authorized by the current license.
	 * @see License
	 */
	public static License getLicense(Class cl)
	{
		try
		{
			return LicenseFactory.getLicenseFor(cl);
		}
		catch(Throwable t)
		{
			JintegraHelpers.logError(t);
			if (t instanceof LicenseException)
				throw new LicenseException(t.getMessage());
			throw new LicenseException(decodeString(""));
		}
	}
	
	
	private static License getLicenseFor(Class cl)
	{
		synchronized(licenseCache)
		{
			String name = cl.getName();
			int lastDot = name.lastIndexOf("");
			name = name.substring(0,lastDot);

			ReflectiveLicense lic = (ReflectiveLicense)licenseCache.get(name);
			if (null == lic)
			{
				try
				{
					if (		(name.equals(decodeString(""))
							||	(name.equals(decodeString("")))))
					{
						// these packages need no license
						return null;
					}
					else
					{
						LicenseManager manager = LicenseManagerFactory.create(decodeString(""));
						manager.load();
						lic = manager.createLicense();
						licenseCache.put(name,lic);
						return lic;
					}
				}
				catch (Throwable t)
				{
					JintegraHelpers.logError(t);
					if (t instanceof LicenseException)
						throw new LicenseException(t.getMessage());
					throw new LicenseException(decodeString(""));
				}
			}
			return lic;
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
					x[i] ^= '~';
					break;
				
				case 1:
					x[i] ^= 'J';
					break;
				
				case 2:
					x[i] ^= '\'';
					break;
				
				case 3:
					x[i] ^= 't';
					break;
				
				default:
					x[i] ^= 3;
					break;
			}
		}
		
		return new String(x);
	}
}
