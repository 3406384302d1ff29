/*
 * Wraps the device-information JSON that IapQueryTask adds to every query. Format: the JSON text
 * as UTF-8, Base64-encoded on one line (no key is held anywhere in this code). The billing
 * server, and its stand-in, decode it the same way.
 */
package com.skplanet.payplanet.internal.crypto;

import android.util.Base64;

public final class PayloadCipher {

	public static String getFullCipherText(String plainJson) throws Exception {
		return Base64.encodeToString(plainJson.getBytes("UTF-8"), Base64.NO_WRAP);
	}
}
