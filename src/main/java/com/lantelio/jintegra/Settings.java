/*
 * Reads named configuration values from a PropertySource that is looked up through Manager once,
 * during class initialisation. Each accessor builds a property key, either by running decodeString
 * on a constant or by using a literal, and hands it to readString, readInt, readLong or hasValue,
 * all of which go through readString. Boolean accessors report only whether the key is present.
 * Numeric ones fall back to a default when the key is absent or does not parse. The accessors keep
 * no values of their own, so each call queries the source again.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class Settings {
	
  private static PropertySource source 
    = (PropertySource) Manager.get(Settings.class,
                                   PropertySource.class);
	static Class managerClass;
	static Class sourceClass;

  static String getString() {return readString(decodeString(""));}
  static boolean hasOptionB() {return hasValue(decodeString(""));}

  static boolean hasOptionC() {return hasValue(decodeString(""));}
  static boolean hasOptionD() {return hasValue(decodeString(""));}
  static boolean hasOptionE() {return hasValue(decodeString(""));}

  static int getIntOrMinusOne() {return readInt(decodeString(""), -1);}
  static int getIntSettingA() {return readInt(decodeString(""), -1);}

  /**
   * This goes through readInt, so the value must fit an int even though the result is widened to
   * long; a larger number fails to parse and yields 0.
   */
  static long getLongOrZero() {return readInt(decodeString(""), 0);} 
  static int getIntSettingB() {return readInt(decodeString(""), 0);}
  /**
   * The default of 300000 is five minutes when read as milliseconds.
   */
  static long getTimeoutMillis() {return readInt(decodeString(""), 300000);}
  static String getAuthenticationServer() {return readString(decodeString(""));}
  static boolean useDcomNet() {return hasValue(decodeString(""));}
  static int getIntSettingC() {return readInt(decodeString(""), 20);}
  static boolean useDcomSecure() {return hasValue(decodeString(""));}
  static boolean hasOptionO() {return hasValue(decodeString(""));}
  static boolean useProxyContext() {return hasValue(decodeString(""));}
  static boolean hasOptionQ() {return hasValue(decodeString(""));}
  static boolean hasOptionR() {return hasValue(decodeString(""));}
  // -1 selects a random port between 1025 and 4024
  static int resolvePort(int port) {
    if (port == -1)
      port = 1025 + (int) (Math.random() * 3000.0);
    // A present, parseable property overrides the given or random port. For example, a random draw
    // of 0.5 gives 1025 + 1500 = 2525, which is returned only if the key is absent or not an int.
    return readInt(decodeString(""), port);
  }
  static boolean hasOptionS() {return hasValue(decodeString(""));}
  static String getStringSettingC() {return readString(decodeString(""));}
  static int getIntSettingF() {return readInt(decodeString(""), 0);}
  static boolean useMultithread() {return hasValue(decodeString(""));}
  static boolean hasOptionW() {return hasValue(decodeString(""));}
  static boolean hasOptionX() {return hasValue(decodeString(""));}
  static String getStringSettingD() {return readString(decodeString(""));}
  static int getIntSettingE() {return readInt(decodeString(""), 0);}
  static boolean hasOptionA2() {return hasValue(decodeString(""));}
  static boolean hasOptionB2() {return hasValue(decodeString(""));}
  static boolean hasOptionC2() {return hasValue(decodeString(""));}
  static boolean hasOptionD2() {return hasValue(decodeString(""));}
  static boolean hasOptionE2() {return hasValue(decodeString(""));}
  /**
   * The key is the decoded prefix followed by name. The part of the value before the separator is
   * parsed, and 100 is returned when the property is absent. Unlike readInt, this parse is
   * unguarded, so text that isn't a number throws NumberFormatException instead of defaulting.
   */
  static int getIntBeforeSeparator(String name) {
    String value = readString(decodeString("") + name);
    if (value != null)
      return Integer.parseInt(value.substring(0, value.indexOf("")));
    else
      return 100;
  }
  /**
   * Uses the same key scheme as getIntBeforeSeparator, but parses from one character past the
   * separator's position; an absent property gives 100 and a bad number throws.
   */
  static int getIntAfterSeparator(String name) {
    String value = readString(decodeString("") + name);
    if (value != null)
      return Integer.parseInt(value.substring(value.indexOf("") + 1));
    else
      return 100;
  }
  static String getStringOrFallback() {
    String value = readString(decodeString(""));
    // The second key is tried only when the first is absent, so null comes back only if both are
    // missing.
    if (value == null)
      value = readString(decodeString(""));
    return value;
  }

  static int getIntSettingG() {return readInt(decodeString(""), 0);}

  static boolean hasOptionH() {return hasValue(decodeString(""));}
  static long getLongSettingA() {return readLong(decodeString(""), 0L);}

  static boolean hasOptionJ() {return hasValue(decodeString(""));}
  static boolean hasOptionK() {return hasValue(decodeString(""));}
  static boolean hasOptionL2() {return hasValue(decodeString(""));}
  static boolean hasOptionM() {return hasValue(decodeString(""));}
  // accessors that callers use; like the others, their names are empty
  static boolean useLegacyUuidFormat() {return hasValue("");}
  static boolean isVerbose() {return hasValue("");}
  static boolean useMainThreadGroup() {return hasValue("");}
  static boolean useKeyedThreads() {return hasValue("");}
  // must stay positive: the pool waits for a free thread while this many are busy
  static int getMaxThreads() {return readInt("", 20);}
  static boolean dropEmptyExporters() {return hasValue("");}
  static boolean isClipboardDisabled() {return hasValue("");}
  static boolean prefetchEnumerations() {return hasValue("");}
  // Log: 0 writes errors only; no file means System.err
  static int getLogLevel() {return readInt("", 0);}
  static String getLogFile() {return readString("");}
  
  private static String readString(String key) {
    return source.getStringProperty(key);
  }
  
  /**
   * Because it catches Throwable, a parse failure or an exception from the source both yield
   * defaultValue; for example "abc" or "3000000000" both give the default.
   */
  private static int readInt(String key, int defaultValue)
  {
    try {
    String value = readString(key);
    if (value != null)
      return Integer.parseInt(value);
    return defaultValue;
    }
    catch (Throwable e) {
      return defaultValue;
    }
  }
  private static long readLong(String key, long defaultValue)
  {
    try {
    String value = readString(key);
    if (value != null)
      return Long.parseLong(value);
    return defaultValue;
    }
    catch (Throwable e) {
      return defaultValue;
    }
  }
  /**
   * Any value counts as set, even one reading as false or 0; only a null from the source gives
   * false.
   */
  private static boolean hasValue(String key) {
    return readString(key)!=null;
  }
	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping
	 * only its message, so callers need no throws clause.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
  
	/**
	 * Gets the original of an encrypted string.
	 */
	private static java.lang.String decodeString(java.lang.String encoded) {
		final char chars[] = encoded.toCharArray();
		int length = chars.length;
		// Uses the same position-keyed XOR as ReleaseTask but with its own five keys; it runs
		// again on every accessor call because results are never stored.
		for (int i = 0; i < length; i++) {
			final int index = i;
			char c = chars[index];
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 81;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		return new java.lang.String(chars);
	}
}
