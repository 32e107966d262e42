package com.dorrotor.license;

/**
 * JintegraLicenseStruct - the details of one product license, as
 * JintegraProductSpecificLicenseImpl parses them.
 */
class JintegraLicenseStruct
{
	protected String	licenseType;	// a timed license starts with 'T'
	protected String	issueDate;		// milliseconds since Jan. 1, 1970
	protected String	period;
	/**
	 * Strings stay null and maxTime stays 0 until a parser sets them.
	 */
	protected int		maxTime;
}
