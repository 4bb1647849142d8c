/*
 * Encrypts text with AES/CBC under a key and IV fixed when the object is built; each encrypt call
 * makes its own Cipher, and the output decrypts with the same two strings and settings.
 */
package com.elrotec.android.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 문자열 암호화 (AES/CBC/PKCS5Padding).
 * The key and IV are the UTF-8 bytes of the given strings (16 characters each for AES-128), and
 * the cipher text is returned as Base64 without line breaks.
 */
public class StringEncrypter {

	private static final String CHARSET = "UTF-8";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public StringEncrypter(String key, String iv) throws Exception {
		// SecretKeySpec takes any non-empty length, so a wrong-sized key or IV fails only later,
		// at cipher.init in encrypt; non-ASCII characters take more than one UTF-8 byte each.
		this.keySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
		this.ivSpec = new IvParameterSpec(iv.getBytes(CHARSET));
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] encrypted = cipher.doFinal(plain.getBytes(CHARSET));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
