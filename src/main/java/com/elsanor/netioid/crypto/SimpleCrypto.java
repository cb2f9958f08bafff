package com.elsanor.netioid.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic AES encryption of text under a key derived from a seed, written as hexadecimal.
 * The IV is an HMAC of the text itself and leads the output, so the same seed and text always give
 * the same result and its first 32 characters change with every character of the text.
 */
public class SimpleCrypto {
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String cleartext) throws GeneralSecurityException {
		byte[] key = deriveKey(seed);
		byte[] text = cleartext.getBytes(StandardCharsets.UTF_8);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 16, 16, "HmacSHA256"));
		byte[] iv = Arrays.copyOf(mac.doFinal(text), IV_LENGTH);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text);
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws GeneralSecurityException {
		byte[] data = fromHex(encrypted);
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted text too short.");
		}
		byte[] iv = Arrays.copyOf(data, IV_LENGTH);
		byte[] text = cipher(Cipher.DECRYPT_MODE, deriveKey(seed), iv)
				.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(text, StandardCharsets.UTF_8);
	}

	/**
	 * SHA-256 of the seed: the first half is the AES key, the second the HMAC key.
	 */
	private static byte[] deriveKey(String seed) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
