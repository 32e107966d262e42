package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

/**
 * The default source of the settings: the system properties.
 */
public class PropertySourceImpl implements PropertySource {

  public PropertySourceImpl() {}

  /** Returns the system property named key; a null or empty key is never set. */
  public String getStringProperty(String key) {
    // Properties reject a null key, so null is answered here instead of throwing.
    if (key == null)
      return null;
    return System.getProperties().getProperty(key);
  }
}
