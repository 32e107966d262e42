package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

import java.nio.charset.StandardCharsets;

/**
 * JintegraCrypto - decrypts the text fields of a license file with the key
 * built for its licensee.
 */
class JintegraCrypto
{
	private final String key;

	JintegraCrypto(String key)
	{
		this.key = key;
	}

	String decrypt(String text)
	{
		byte[] in = a.a(a.b(text));
		// out is exactly as long as in.
		byte[] out = new byte[in.length];
		new f(key).d(in, 0, out, 0, in.length);
		// The bytes are read back as UTF-8.
		return new String(out, StandardCharsets.UTF_8);
	}
}
