package com.oracle.util.crypt;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加解密，密文为Base64
 *
 */
public final class CryptUtil {

	/**
	 * 由任意文本生成八位DES密钥：文本MD5的前八个十六进制字符
	 */
	public static String generateKey(String appKey) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(appKey.getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				key.append(String.format("%02x", digest[i]));
			}
			return key.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 加密
	 *
	 * @param rawKey
	 *            true时key为原始文本，先由generateKey生成密钥；false时key已是生成的密钥
	 */
	public static String encrypt(String data, String key, boolean rawKey) {
		try {
			byte[] result = cipher(Cipher.ENCRYPT_MODE, rawKey ? generateKey(key) : key).doFinal(data.getBytes("UTF-8"));
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 解密，key为生成的密钥
	 */
	public static String decrypt(String data, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "DES"));
		return cipher;
	}
}
