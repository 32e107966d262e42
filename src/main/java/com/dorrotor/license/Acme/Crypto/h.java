package com.dorrotor.license.Acme.Crypto;

/** MD5. */
public class h extends g
{
	public h()
	{
		super("MD5");
	}
}
