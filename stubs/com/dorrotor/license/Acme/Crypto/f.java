package com.dorrotor.license.Acme.Crypto;

/**
 * STAND-IN for the outside crypto library that the licence code imports,
 * written over the JDK.
 * A stream cipher keyed by a text: RC4 with a 256-byte key, into which the
 * characters of the text are folded by XOR. Only decryption is provided.
 */
public class f
{
	private final byte[] s = new byte[256];
	private int x, y;

	public f(String keyText)
	{
		byte[] key = new byte[256];
		for (int n = 0; n < keyText.length(); n++)
			key[n % 256] ^= (byte) keyText.charAt(n);
		for (int n = 0; n < 256; n++)
			s[n] = (byte) n;
		for (int n = 0, j = 0; n < 256; n++) {
			j = (j + s[n] + key[n]) & 0xff;
			byte t = s[n]; s[n] = s[j]; s[j] = t;
		}
	}

	/** Encryption is not provided: always throws. */
	public void c(byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		throw new UnsupportedOperationException();
	}

	public void d(byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		for (int n = 0; n < len; n++) {
			x = (x + 1) & 0xff;
			y = (y + s[x]) & 0xff;
			byte t = s[x]; s[x] = s[y]; s[y] = t;
			out[outOff + n] = (byte) (in[inOff + n] ^ s[(s[x] + s[y]) & 0xff]);
		}
	}
}
