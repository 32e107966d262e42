package com.dorrotor.license;

/**
 * LicenseManager - loads the license information and turns it into a license.
 */
public interface LicenseManager
{
	/**
	 * Load the license information from wherever the manager keeps it.
	 */
	void load();

	/**
	 * Convert the license information loaded by load into a usable
	 * ReflectiveLicense instance.
	 */
	ReflectiveLicense createLicense();
}
