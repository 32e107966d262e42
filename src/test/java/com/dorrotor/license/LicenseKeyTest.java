/*
 * Checks LicenseKey's input rules: a 22-character key and a key containing '!' are rejected by the
 * constructor, while a well-formed 21-character key is accepted there but fails verify because its
 * checksum does not match.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseKeyTest
{
    @Test(expected = IllegalArgumentException.class)
    public void refusesAKeyOfWrongLength() throws Exception
    {
        new LicenseKey("AAAAAAAAAAAAAAAAAAAAAA", "passphrase");
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAKeyWithABadCharacter() throws Exception
    {
        new LicenseKey("AAAAAAAAAA!AAAAAAAAAA", "passphrase");
    }

    @Test
    public void refusesAKeyWhoseChecksumDoesNotMatch() throws Exception
    {
        assertFalse(new LicenseKey("AAAAAAAAAAAAAAAAAAAAA", "passphrase").verify());
    }
}
