package com.lantelio.spi;

/**
 * Gives the text that replaces a message constant.
 */
public interface Translate
{
    /** Returns the text for the constant named key, whose current text is text. */
    String textOf(String key, String text);
}
