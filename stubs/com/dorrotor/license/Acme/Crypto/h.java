package com.dorrotor.license.Acme.Crypto;

/** STAND-IN for the outside crypto library, over the JDK: MD5. */
public class h extends g
{
	public h()
	{
		super("MD5");
	}
}
