package com.dorrotor.license;

/**
 * LicenseException - thrown when the current operation is not authorized by
 * the current license.
 */
public class LicenseException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it; this form carries no message.
	 */
	public LicenseException()
	{
	}

	public LicenseException(String message)
	{
		super(message);
	}
}
