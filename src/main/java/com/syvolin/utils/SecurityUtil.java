package com.syvolin.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from a key string (first 16 bytes of its SHA-256), as Base64 text.
 * Deterministic, so the server can check a password by comparing; the server uses this class too.
 */
public class SecurityUtil {

	/** null when the text cannot be encrypted. */
	public static String encrypt(String plain, String key) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			return null;
		}
	}

	/** null when the text is missing or was not encrypted with this key. */
	public static String decrypt(String cipherText, String key) {
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
