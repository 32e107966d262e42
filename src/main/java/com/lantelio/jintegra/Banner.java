package com.lantelio.jintegra;

/**
 * Prints the product banner to the standard error stream.
 */
public final class Banner
{
    public static void printBanner()
    {
        // Standard error is used, so standard output is left untouched.
        System.err.println(Messages.CONFIG_BANNER);
    }
}
