package com.lantelio.spi;

/**
 * Gives the values of the runtime's settings.
 */
public interface PropertySource
{
    /** Returns the value of the setting named key, or null where it is not set. */
    String getStringProperty(String key);
}
