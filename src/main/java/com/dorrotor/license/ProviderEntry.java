package com.dorrotor.license;

/**
 * ProviderEntry - a license provider read from the license file: the class
 * that checks the license, a name, and the value that names the checking
 * method.
 */
class ProviderEntry
{
	/**
	 * All three fields stay null until set.
	 */
	String provider;
	String name;
	String value;
}
