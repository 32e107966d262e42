package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * STAND-IN for the outside crypto library that the licence code imports,
 * written over the JDK.
 * A message digest over the JDK's: d(String) adds two bytes per character,
 * d() gives the digest, toString() the digest in hex.
 */
public abstract class g
{
	private final MessageDigest md;
	private byte[] digest;

	protected g(String algorithm)
	{
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void d(String text)
	{
		md.update(text.getBytes(StandardCharsets.UTF_16BE));
	}

	public void d(byte[] data, int off, int len)
	{
		md.update(data, off, len);
	}

	public byte[] d()
	{
		if (digest == null)
			digest = md.digest();
		return digest;
	}

	public String toString()
	{
		return HexFormat.of().formatHex(d());
	}
}
