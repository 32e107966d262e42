/*
 * Checks that licensing refuses rather than proceeds: getLicense throws LicenseException when no
 * licence is installed, a truncated licence file fails to parse, and a well-formed one still
 * yields no licence while no provider is registered.
 */
package com.dorrotor.license;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class LicenseFactoryTest
{
    @Test(expected = LicenseException.class)
    public void getLicenseRefusesWithoutInstalledLicence()
    {
        LicenseFactory.getLicense(LicenseFactoryTest.class);
    }

    @Test
    public void licenceFileWithoutProviderIsRefused()
    {
        try {
            new JintegraLicParser().loadLicense("lic.xml", new ByteArrayInputStream("<a><b>".getBytes()));
            fail("malformed licence file");
        } catch (LicenseException expected) {
        }
        // This well-formed file must load without an exception, so the refusal expected next comes
        // from createLicense and not from parsing.
        new JintegraLicParser().loadLicense("lic.xml", new ByteArrayInputStream("<a><b>c</b></a>".getBytes()));
        try {
            new JintegraLicenseManager().createLicense();
            fail("no provider registered");
        } catch (LicenseException expected) {
        }
    }
}
