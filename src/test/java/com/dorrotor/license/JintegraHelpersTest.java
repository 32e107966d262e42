/*
 * Checks JintegraHelpers.daysRemaining on epoch-millisecond strings three days past and four days
 * ahead, and on a non-numeric string.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JintegraHelpersTest
{
    @Test
    public void daysRemainingCountsWholeDaysToTheEndOfThePeriod()
    {
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // The extra minute keeps each time off an exact day boundary from now.
        assertEquals(-3, JintegraHelpers.daysRemaining("" + (now - 3 * day - 60000)));
        assertEquals(4, JintegraHelpers.daysRemaining("" + (now + 4 * day + 60000)));
        assertEquals(0, JintegraHelpers.daysRemaining("never"));
    }
}
