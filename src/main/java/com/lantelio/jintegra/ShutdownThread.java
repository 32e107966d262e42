/*
 * Releases everything held by Cleaner when the thread runs, logging an info message before and
 * after.
 */
package com.lantelio.jintegra;

class ShutdownThread extends Thread
{
  public void run()
  {
    Log.logInfo(decodeString(""));
    // The two messages show in the log whether releaseAll returned; if it throws, the second
    // message is not written.
    Cleaner.releaseAll();
    Log.logInfo(decodeString(""));
  }

  /**
   * XOR decoder with its own five constants, chosen by index modulo 5.
   */
  private static String decodeString(String str) {
    char aChar;
    int aInt;
    char[] aChar1 = str.toCharArray();
    int length = aChar1.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5)
      {
      case 0:
        aChar = aChar1[i];
        aInt = '9';
        break;
      case 1:
        aChar = aChar1[i];
        aInt = '\003';
        break;
      case 2:
        aChar = aChar1[i];
        aInt = 'X';
        break;
      case 3:
        aChar = aChar1[i];
        aInt = 'k';
        break;
      default:
        aChar = aChar1[i];
        aInt = '#';
      }
      aChar1[i] = ((char)(aChar ^ aInt));
    }
    return new String(aChar1);
  }
}
