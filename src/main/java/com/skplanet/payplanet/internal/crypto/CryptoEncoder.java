/*
 * Encodes the marked values of a payment parameter for the payment page. Format: URL-safe Base64
 * without padding or line breaks, so the value stays one token in the parameter text.
 */
package com.skplanet.payplanet.internal.crypto;

import android.util.Base64;

public final class CryptoEncoder {

	public static byte[] encode(byte[] data) throws Exception {
		return Base64.encode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
