package com.selnono.rfa.internal.rssl.ipc;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Arithmetic of the version 14 key exchange and the cipher for data sent under the exchanged key.
 * The exchange is Diffie-Hellman over 64-bit numbers: each side raises G to a random secret modulo
 * P, sends the result and raises the value it receives to its own secret, so both hold the same
 * shared key. The cipher XORs the data with a key stream drawn from the shared key, so the
 * encrypted data is as long as the clear data and applying it again restores the clear data.
 */
class EncryptionDecryptionSL164Impl
{
	/**
	 * Returns a random positive number, used for the modulus P and for the secrets.
	 */
	long randLong()
	{
		return _random.nextLong() >>> 1;
	}

	/**
	 * Returns base to the power exp, modulo mod. mod must be positive and exp not negative.
	 */
	long fastModPow(long base, long exp, long mod)
	{
		return BigInteger.valueOf(base).modPow(BigInteger.valueOf(exp), BigInteger.valueOf(mod)).longValue();
	}

	/**
	 * Size of the buffer that encryptBuffer needs for the given input.
	 */
	int calculateEncryptedSize(byte[] in)
	{
		return in.length;
	}

	/**
	 * Encrypts all of in into out with the shared key. length is the size of out as given by
	 * calculateEncryptedSize; the data length is in.length. Returns an error text, or null on
	 * success.
	 */
	String encryptBuffer(long sharedKey, int length, byte[] in, byte[] out)
	{
		if (out.length < calculateEncryptedSize(in))
			return "Encryption buffer of " + out.length + " bytes is too small for " + in.length + " bytes";

		long state = sharedKey;
		long key = 0;
		for (int i = 0; i < in.length; i++)
		{
			// a new 8-byte block of key stream every 8 bytes
			if ((i & 7) == 0)
			{
				state += 0x9E3779B97F4A7C15L;
				key = state;
				key = (key ^ (key >>> 30)) * 0xBF58476D1CE4E5B9L;
				key = (key ^ (key >>> 27)) * 0x94D049BB133111EBL;
				key = key ^ (key >>> 31);
			}
			out[i] = (byte)(in[i] ^ (key >>> ((i & 7) * 8)));
		}
		return null;
	}

	private final SecureRandom _random = new SecureRandom();
}
