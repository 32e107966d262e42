package com.dorrotor.license.Acme.Crypto;

/** STAND-IN for the outside crypto library, over the JDK: SHA-1. */
public class i extends g
{
	public i()
	{
		super("SHA-1");
	}
}
