/*
 * Fills LicenseDialog's company, e-mail and code fields directly and calls isLicenseValid, first
 * with a code that does not match and then also with an empty e-mail.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.GraphicsEnvironment;
import org.junit.Assume;
import org.junit.Test;

/** The licence check stays on the refusing side; needs a display (Xvfb in CI). */
public class LicenseDialogTest
{
    @Test
    public void refusesAWrongCodeAndAnEmptyField()
    {
        // Assume turns a headless run into a skipped test rather than a failure.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        LicenseDialog dialog = new LicenseDialog();
        try {
            dialog.buildUi();
            dialog.companyField.setText("Example Ltd");
            dialog.emailField.setText("it@example.org");
            dialog.codeField.setText("0123456789abcdef0123456789ABCDEF");
            assertFalse(dialog.isLicenseValid());
            dialog.emailField.setText("");
            assertFalse(dialog.isLicenseValid());
            // After the two refusals, no licence data has been stored.
            assertNull(dialog.licenseBytes);
        } finally {
            // The frame is disposed in finally, so the window is released even when an assertion
            // fails.
            dialog.frame.dispose();
        }
    }
}
