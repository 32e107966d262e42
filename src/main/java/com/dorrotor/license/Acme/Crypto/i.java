package com.dorrotor.license.Acme.Crypto;

/** SHA-1. */
public class i extends g
{
	public i()
	{
		super("SHA-1");
	}
}
