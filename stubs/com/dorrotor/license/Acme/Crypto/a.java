package com.dorrotor.license.Acme.Crypto;

import java.util.Base64;

/**
 * STAND-IN for the outside crypto library that the licence code imports,
 * written over the JDK.
 * Text forms of byte arrays: c writes Base64, b drops the white space a text
 * carries, a reads the Base64 back.
 */
public class a
{
	public static String c(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String b(String text)
	{
		return text.replaceAll("\\s", "");
	}

	public static byte[] a(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
