package com.dorrotor.license;

/**
 * JintegraConstants - the named parts of the license file key, for
 * LicenseMarker callers only. No part is held in this tree: every name
 * answers as absent, with an empty text.
 */
class JintegraConstants
{
	String getConstant(String name, Object caller)
	{
		// Any caller that is not a LicenseMarker, null included, gets a LicenseException.
		if (!(caller instanceof LicenseMarker))
			throw new LicenseException();
		return "";
	}
}
