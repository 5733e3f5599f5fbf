/*
 * encrypt and decrypt build their cipher through createCipher, which hashes the key string again
 * on each call, so both must be given the same key string. decrypt reads the IV back from the
 * first 12 bytes that encrypt wrote.
 */
package harmon.ie.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed by the SHA-256 of the key string. The encrypted text is Base64 of a random
 * 12-byte IV followed by the cipher text.
 */
public class Crypto {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String key, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call means that encrypting the same text twice gives
		// different outputs.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
		// doFinal checks the GCM tag and throws if the key string differs or the data was altered,
		// so a wrong plaintext is never returned.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher createCipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits. The tag adds 16 bytes, so a 5-byte text becomes 12 + 5 +
		// 16 = 33 bytes before Base64.
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
