package com.lantelio.java2com;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * The root element of a settings file, read whole in the constructor.
 */
class SettingsParser extends XmlElement {

  /**
   * The whole element tree is parsed before the constructor returns, and a read error comes out as
   * IOException.
   */
  SettingsParser(PushbackReader reader) throws IOException {
    super(reader);
  }
}
