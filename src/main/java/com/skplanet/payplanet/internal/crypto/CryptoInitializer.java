/*
 * Prepares the crypto classes before IapClient encodes anything. CryptoEncoder and PayloadCipher
 * use plain Base64, which needs no keys or random source, so there is nothing to set up.
 */
package com.skplanet.payplanet.internal.crypto;

public final class CryptoInitializer {

	public static void apply() {
	}
}
