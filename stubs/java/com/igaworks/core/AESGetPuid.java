/*
 * Stand-in for the common library's puid maker: the puid is the advertising id encrypted with
 * AES under a key of this stand-in, Base64 encoded, so one ad id always gives one puid.
 */
package com.igaworks.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESGetPuid {

	public static String encrypt(String adid) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("igaworks.puid".getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.encodeToString(cipher.doFinal(adid.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
