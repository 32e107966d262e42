package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/*
 * JintegraLicenseManager - see LicenseManager for documentation.
 */	
 

 /* package */ class JintegraLicenseManager
 	implements LicenseManager
 {
 	/**
 	 * JintegraLicenseManager constructor.
 	 */
 	protected JintegraLicenseManager()
 	{
 	}
 	
 	
 	/**
 	 * Load the license from wherever we happen to find it - in this
 	 * case, a known resource.
 	 */
 	public void load()
 	{
 		String 		url = null;
 		InputStream	stream = null;
 		
 		url = JintegraHelpers.getResourceUrl();
 		stream = JintegraHelpers.openResourceStream();
 		if (null == url)
 			throw new LicenseException(decodeString(""));
 		
 		JintegraLicParser parser = new JintegraLicParser();
 		parser.loadLicense(url,
 						   stream);
 		stream = null;
 	}


 	/**
 	 * Convert the license information loaded by the load method into
 	 * a usable ReflectiveLicense instance.
 	 *
 	 * @return a ReflectiveLicense instance
 	 */
 	public ReflectiveLicense createLicense()
 	{
 		ReflectiveLicense 	result = new ReflectiveLicense();
 		Object				provider = null;
 		ByteArrayOutputStream	injarrepr = null;
 		ObjectOutputStream	oos = null;
 		
 		ProviderEntry le = (ProviderEntry)Container.getValue(decodeString(""));

 		try
 		{
 			Class provcl = Class.forName(le.provider);
 			provider = provcl.newInstance();
    		injarrepr = new ByteArrayOutputStream();
    		oos = new ObjectOutputStream(injarrepr);
 			oos.writeObject(provider);
 			JintegraHelpers.digest(com.dorrotor.license.Acme.Crypto.a.c(injarrepr.toByteArray()));
 		}
 		catch (Throwable t)
 		{
 			JintegraHelpers.logError(t);
 			throw new LicenseException(decodeString(""));
 		}
		
		result.initialize(provider,
						  le.value);
		
		return result;
 	}


 	private static String decodeString(String stringToDecode)
	{
		char [] x = stringToDecode.toCharArray();
		
		for (int i = 0, count = x.length; i < count; ++i)
		{
			switch (i % 5)
			{
				case 0:
					x[i] ^= '@';
					break;
				
				case 1:
					x[i] ^= '$';
					break;
				
				case 2:
					x[i] ^= 5;
					break;
				
				case 3:
					x[i] ^= 20;
					break;
				
				default:
					x[i] ^= 127;
					break;
			}
		}
		
		return new String(x);
	}
 }
