/*
 * Encrypts and decrypts strings with single DES in ECB mode with PKCS5 padding, producing and
 * taking Base64 text. A value encrypted with one seed decrypts only with that same seed.
 */
package com.brivotra.beijingserv.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密：密钥由种子生成（8位数字），密文为Base64字符串
 */
public class DesCoder {

	public static String encrypt(String data, int seed) throws Exception {
		byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, seed).doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String decrypt(String data, int seed) throws Exception {
		byte[] bytes = getCipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(data, Base64.DEFAULT));
		return new String(bytes, "UTF-8");
	}

	private static Cipher getCipher(int mode, int seed) throws Exception {
		// The seed is zero-padded to eight ASCII digits, which are the eight bytes a DES key
		// needs; seed 42 gives "00000042".
		DESKeySpec keySpec = new DESKeySpec(String.format("%08d", seed).getBytes("US-ASCII"));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		return cipher;
	}
}
