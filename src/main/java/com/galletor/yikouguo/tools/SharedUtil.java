/*
 * Reads and writes SharedPreferences strings, either plain or through AES/CBC encryption with a
 * fresh random IV per write. Writes use commit, so each returns after the value is stored.
 * Encryption and decryption failures never throw out of the public methods: a failed write is
 * logged and stores nothing, and a failed read gives "".
 */
package com.galletor.yikouguo.tools;

import android.content.SharedPreferences;
import android.util.Base64;

import com.galletor.yikouguo.common.FinalVarible;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences 存取. The *AESInfo values are stored AES-encrypted (key FinalVarible.SEED) as
 * Base64 text of IV + ciphertext.
 */
public class SharedUtil {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	public static void commitInfo(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void commitAESInfo(SharedPreferences sp, String key, String value) {
		try {
			// A null value is stored as an encrypted empty string.
			sp.edit().putString(key, encrypt(value == null ? "" : value)).commit();
		} catch (Exception e) {
			Logger.e("SharedUtil", "encrypt failed: " + e);
		}
	}

	/**
	 * The decrypted value, or "" when the key is missing or its value can't be decrypted.
	 */
	public static String getAESInfo(SharedPreferences sp, String key) {
		String stored = sp.getString(key, "");
		if (stored == null || stored.equals(""))
			return "";
		try {
			return decrypt(stored);
		} catch (Exception e) {
			return "";
		}
	}

	/** 清空整个文件 */
	public static void clearInfo(SharedPreferences sp) {
		sp.edit().clear().commit();
	}

	/** 删除一个 key */
	public static void clearInfo(SharedPreferences sp, String key) {
		sp.edit().remove(key).commit();
	}

	private static SecretKeySpec key() {
		return new SecretKeySpec(FinalVarible.SEED.getBytes(StandardCharsets.UTF_8), "AES");
	}

	private static String encrypt(String plain) throws Exception {
		// A new random IV per call makes the same value encrypt to different text each time.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	private static String decrypt(String text) throws Exception {
		byte[] all = Base64.decode(text, Base64.NO_WRAP);
		// Anything not longer than the 16-byte IV has no ciphertext; an empty plaintext still pads
		// to one 16-byte block, so it takes 32 bytes, or 44 Base64 characters, in all.
		if (all.length <= 16)
			throw new IllegalArgumentException("too short");
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The first 16 bytes are the IV written by encrypt, and the rest is the ciphertext.
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
		byte[] plain = cipher.doFinal(all, 16, all.length - 16);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
