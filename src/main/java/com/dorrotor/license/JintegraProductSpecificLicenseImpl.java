/*
 * Parses a license string into product, type, issue-date, period and time-limit fields, and
 * formats them back as a readable summary. The constructor sets empty strings and zero counts, and
 * parseLicense then fills the fields. parseLicense hands each token to a switch by its one-based
 * position. Besides filling fields, it records flags and limits in the shared Container store.
 * toString expects parseLicense to have left issueDate as a millisecond count, and every string
 * constant goes through the private decodeString before use.
 */
package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * JintegraProductSpecificLicenseImpl - parses a license string
 * and holds the fields it contains.
 */
 
 /* package */ class JintegraProductSpecificLicenseImpl
 {
 	protected String					productName;
 	protected String					productVersion;
 	protected String					licensee;
 	protected String					licenseeKey;
 	protected String					vendor;
 	protected JintegraLicenseStruct 	licenseDetails;
    protected String 				hostId;
    protected String 				hostName;
    protected String 				licenseData;
 	/**
 	 * These counts are filled by parseLicense. instanceCount stays 0 unless the type token carries
 	 * a parsable count, and toString prints it only when it is positive.
 	 */
 	protected int 					instanceCount;
 	protected int 					daysRemaining;
 	protected int 					licensedVersion;
 	
 	/**
 	 * JIntegraProductSpecificLicenseImpl - initialize all internal state.
 	 */
 	protected JintegraProductSpecificLicenseImpl()
 	{
 	 	// Empty strings instead of null keep toString from printing null. licenseeKey and
 	 	// licensedVersion keep their Java defaults.
 	 	licensee = "";
 		vendor = "";
 		licenseDetails = new JintegraLicenseStruct();
 		hostId = "";
 		hostName = "";
 		licenseData = "";
 		instanceCount = 0;
 		daysRemaining = 0;
				
 		productName = "";
 		productVersion = "";
 	}
 	
 	
 	/**
 	 * parseLicense - parse the raw license information from the
 	 * license manager into a collection of fields useable in the actual
 	 * license checking process.
 	 *
 	 * @param lic the license string rendered into ASCII.
 	 */
 	protected void parseLicense(String lic)
 	{
	 	licenseData = lic;
	 	
	 	// The instance count is read from the license while parsing.
	 	
	 	int paramPos = 1;
		// paramPos advances once per token and picks the field the token fills. Tokens after the
		// fifth match no case and are ignored.
		for(StringTokenizer lineTokenizer = new StringTokenizer(licenseData,
																"");
			lineTokenizer.hasMoreTokens();
			++paramPos)
	 	{
	 		String 	lineToken = lineTokenizer.nextToken();
			
	 		switch(paramPos)
	 		{
				case 1:		// product/version
					// The first token must equal the digest of the product name and version joined
					// by a constant. Otherwise parsing stops with a LicenseException before any
					// later field is read.
					if (!lineToken.equals(JintegraHelpers.digest(productName + "" + productVersion)))
						throw new LicenseException(decodeString(""));
					licensedVersion = JintegraHelpers.parseVersion(productVersion);
					break;
					
	 			case 2:		// license type, optionally with an instance count
	 				{
	 					// A StringTokenizer never returns an empty token, so charAt(0) always has
	 					// a character to read.
	 					char 	testChar = lineToken.charAt(0);
	 					
	 					if (testChar == 'T')
	 					{
	 						// the license contains a count
				 			
				 			int currentParam = 1;
				 			
							// The first sub-token becomes the license type and the second the
							// instance count. A count that is not a valid int is dropped, and
							// instanceCount keeps its earlier value.
							for(StringTokenizer instanceCountParser = new StringTokenizer(lineToken, "");
								instanceCountParser.hasMoreTokens();++currentParam)
							{
								String 	currentToken = instanceCountParser.nextToken();
								
								if (currentParam == 1)
								{
									// the type itself
									lineToken = currentToken;
								}
								
								if (currentParam == 2)
								{
									// instance count
									try
									{
										Integer instanceCountObj = new Integer(currentToken);
										instanceCount = instanceCountObj.intValue();
									}
									catch (Exception e)
									{										
									}
								}
							}
	 					}
				 		this.licenseDetails.licenseType = lineToken;
						
								 		
						if (licenseDetails.licenseType.equalsIgnoreCase(decodeString("")))
						{
							Container.put(decodeString(""),
									   	  new Object());
						}
					}
					break;
	 						
						
				case 3:		// date, either in milliseconds or as a long date
					// The raw text is kept when it parses as a long. Otherwise it is read as a US
					// long-format date and replaced by its millisecond value. If both fail, the
					// raw text stays, and the Long.parseLong in toString will then throw.
					licenseDetails.issueDate = lineToken;
					try
					{
						Long.parseLong(lineToken);
					}
					catch (NumberFormatException e)
					{
	 					try
						{
							DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,Locale.US);
							Date parsedDate = df.parse(lineToken);
							licenseDetails.issueDate = parsedDate.getTime() + "";
						}
						catch (Exception ex)
						{
						}
					}
					break;
						
				case 4:
					licenseDetails.period = lineToken;
							daysRemaining = JintegraHelpers.daysRemaining(licenseDetails.period);
		 			break;
					
				case 5:	// max time
					
					// For these two types the time limit is forced to Integer.MAX_VALUE, whatever
					// the token holds.
					if (		(licenseDetails.licenseType.equalsIgnoreCase(decodeString("")))
						 ||	(licenseDetails.licenseType.equalsIgnoreCase(decodeString(""))))
					{
						Container.put(decodeString(""),
								   	new Object());
								   	
			   	
						licenseDetails.maxTime = Integer.MAX_VALUE;

						Container.put(decodeString(""),
							  		  new Integer(Integer.MAX_VALUE));

						Container.put(decodeString(""),
							  		  new Object());
					}
					else
					{				
						try
						{
							// This path stores Integer.MAX_VALUE in the Container but leaves
							// licenseDetails.maxTime unchanged.
							boolean isUnlimited = lineToken.equalsIgnoreCase("");
							if (isUnlimited)
							{
								Container.put(decodeString(""),
									   		  new Object());

								Container.put(decodeString(""),
									  		  new Integer(Integer.MAX_VALUE));
							}
							else
							{						
								// Values under 1000 are raised to 1000, so "250" records 1000
								// while "5000" stays 5000. A non-numeric or out-of-range token
								// throws NumberFormatException, which is caught below, and nothing
								// is stored.
								int maxTimeGDiff = new Integer(lineToken).intValue();
								if (maxTimeGDiff < 1000)
									maxTimeGDiff = 1000;
							
								licenseDetails.maxTime = maxTimeGDiff;
							
								Container.put(decodeString(""),
									  		  new Integer(maxTimeGDiff));
							}
						}
						catch (Exception e)
						{
							// the value may be absent or malformed
						}
					}
	 				break;
	 		}
	 	}
	}
	
	
	/**
	 * toString method.
	 *
	 * @return The current license expressed as a String
	 */
	public String toString()
	{
		long dt = Long.parseLong(licenseDetails.issueDate);
		Date d = new Date(dt);
		
		String result = decodeString("") + productName;

		result += (decodeString("") + productVersion);
	
		// The date is formatted in the default locale, while parseLicense parses with Locale.US.
		String dateString = DateFormat.getDateInstance(DateFormat.LONG).format(d);
		
		result += (decodeString("") + dateString);

		result += (decodeString("") + licenseDetails.licenseType);

		if (instanceCount > 0)
		{
			result += (decodeString("") + instanceCount);
		}
		
		result += (decodeString("") + licenseDetails.period);

		// This comparison is case-sensitive, while parseLicense compares types with
		// equalsIgnoreCase.
		if (licenseDetails.licenseType.equals(decodeString("")))
		{
			result += (decodeString("") + licenseDetails.maxTime + decodeString(""));
		}
				   
		return result;
	}


 	/**
 	 * Each character is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
 	 * '/'. Applying the method twice restores the input.
 	 */
 	private static String decodeString(String stringToDecode)
	{
		char [] x = stringToDecode.toCharArray();
		
		for (int i = 0, count = x.length; i < count; ++i)
		{
			switch (i % 5)
			{
				case 0:
					x[i] ^= '-';
					break;
				
				case 1:
					x[i] ^= 'd';
					break;
				
				case 2:
					x[i] ^= '/';
					break;
				
				case 3:
					x[i] ^= '}';
					break;
				
				default:
					x[i] ^= 127;
					break;
			}
		}
		
		return new String(x);
	}

 }
