package com.dorrotor.license;

/**
 * LicenseMarker - marks the classes of this package that may read the
 * license data (see SecureVector).
 */
interface LicenseMarker
{
}
