package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void settingsAnswerTheirDefaults()
    {
        assertEquals(20, Settings.getMaxThreads());
        assertEquals(300000L, Settings.getTimeoutMillis());
        assertEquals(-1, Settings.getIntOrMinusOne());
        assertFalse(Settings.useLegacyUuidFormat());
        assertNull(Settings.getStringSettingB());
        assertEquals(0, Settings.getLogLevel());
    }
}
