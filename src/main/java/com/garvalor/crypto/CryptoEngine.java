/*
 * Converts bytes to hex cipher text and back with AES. encrypt pads, encrypts and hex-encodes;
 * decrypt hex-decodes, decrypts and strips the padding. Both go through process, which builds a
 * new cipher on each call, so no state is shared between calls.
 */
package com.garvalor.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * AES with the key held in this class. The cipher text is hex text, so that
 * it can stand in a record beside the '|' separators.
 */
public class CryptoEngine 
{
	private static final byte[] KEY = {
		(byte) 0x5a, (byte) 0xB6, (byte) 0x66, (byte) 0x0e, (byte) 0xc6, (byte) 0x3B, (byte) 0x6B, (byte) 0xbe,
		(byte) 0x0c, (byte) 0xfa, (byte) 0x95, (byte) 0x02, (byte) 0x7E, (byte) 0xe9, (byte) 0x2f, (byte) 0xf8
	};

	public byte[] encrypt(byte[] plain) throws Exception
	{
		return Hex.encode(process(true, plain));
	}

	public byte[] decrypt(byte[] cipherText) throws Exception
	{
		return process(false, Hex.decode(cipherText));
	}

	private byte[] process(boolean encrypt, byte[] input) throws Exception
	{
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(AESEngine.newInstance());
		cipher.init(encrypt, new KeyParameter(KEY));
		// getOutputSize is only an upper bound. Encrypting 10 bytes gives 16, but decrypting those
		// 16 reserves 16 and keeps 10 once doFinal strips the padding, so the copy below trims to
		// the true length.
		byte[] output = new byte[cipher.getOutputSize(input.length)];
		int length = cipher.processBytes(input, 0, input.length, output, 0);
		length += cipher.doFinal(output, length);

		byte[] result = new byte[length];
		System.arraycopy(output, 0, result, 0, length);
		return result;
	}
}
