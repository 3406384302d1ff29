/*
 * Decides whether a payment request may start and returns the first failing code. The context is
 * kept only when it is an Activity. validate then tests, in order, the activity (M1), the runtime
 * permission on Android M and above (M6), a payment activity (M2), metadata (M3), network state
 * (M4), mandatory fields (M5) and permissions (M6), using RequestValidator helpers. The order
 * matters, since an earlier failure hides all later ones.
 */
package com.skplanet.payplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class PaymentValidator extends RequestValidator {

	private static final byte[] lookupBytes = {(byte) 5, (byte) 107, (byte) -86, (byte) -105,
			(byte) -22,
			(byte) 10, (byte) -4, (byte) -6, (byte) -4, (byte) 18, (byte) -16, (byte) -25,
			(byte) 19, (byte) 12, (byte) -11, (byte) -4, (byte) 18, (byte) -6, (byte) 2,
			(byte) 6, (byte) 0,
			(byte) 0, (byte) 0, (byte) 4, (byte) -4, (byte) -3, (byte) 7, (byte) -30,
			(byte) 22, (byte) 14,
			(byte) 2, (byte) -9, (byte) 2, (byte) -8, (byte) -25, (byte) 32, (byte) -20,
			(byte) 18, (byte) -16,
			(byte) -22, (byte) 10, (byte) -4, (byte) -6, (byte) -4, (byte) 18, (byte) -16,
			(byte) 4, (byte) -4,
			(byte) -3, (byte) 7, (byte) -28, (byte) 20, (byte) 12, (byte) -6, (byte) -5,
			(byte) 9, (byte) -1,
			(byte) -11, (byte) 5, (byte) -2, (byte) 4, (byte) -4, (byte) -3, (byte) 7,
			(byte) -31, (byte) 23,
			(byte) 14, (byte) -20, (byte) 2, (byte) -4, (byte) 18, (byte) -20};
	private static int keySeed = 29;

	public PaymentValidator(Context context, String data) {
		super();

		// A null or non-Activity context makes every validate call return M1.
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		} else {
			this.activity = null;
		}

		this.parameter = data;
	}

	@Override
	public int validate() {

		if (this.activity == null) {
			return IapValidationConstant.BUNDLE_CODE_M1;
		}

		// Below API level M this check is skipped, and only the later checkPermission applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!checkPermissionForAndroidM())
				return IapValidationConstant.BUNDLE_CODE_M6;
		}

		if (!hasPaymentActivity()) {
			decodeString((byte) (lookupBytes[29] + (byte) 1),
					(byte) lookupBytes[20],
					(byte) lookupBytes[20]);
			decodeString((byte) (keySeed + 5), (byte) 53, (byte) lookupBytes[23]);

			return IapValidationConstant.BUNDLE_CODE_M2;
		}

		if (!checkMetadata()) {
			decodeString((byte) (lookupBytes[29] + (byte) 1),
					(byte) lookupBytes[20],
					(byte) lookupBytes[20]);
			decodeString((short) 55,
					(byte) 34,
					(byte) lookupBytes[55]);

			return IapValidationConstant.BUNDLE_CODE_M3;
		}

		if (!checkNetworkState()) {
			decodeString((byte) (lookupBytes[29] + (byte) 1),
					(byte) lookupBytes[20],
					(byte) lookupBytes[20]);
			decodeString((byte) lookupBytes[9], (byte) (keySeed + 5),
					(byte) (keySeed & (int) (byte) 47));

			return IapValidationConstant.BUNDLE_CODE_M4;
		}

		if (!validateMandatory()) {

			decodeString((byte) (lookupBytes[29] + (byte) 1),
					(byte) lookupBytes[20],
					(byte) lookupBytes[20]);
			decodeString((byte) lookupBytes[56], (byte) ((byte) lookupBytes[56] & (byte) 53),
					(byte) ((byte) ((byte) lookupBytes[56] & (byte) 53) >>> (byte) 2));

			return IapValidationConstant.BUNDLE_CODE_M5;
		}

		if (!checkPermission()) {
			decodeString((byte) (lookupBytes[29] + (byte) 1),
					(byte) lookupBytes[20],
					(byte) lookupBytes[20]);
			decodeString((short) 41, (byte) (keySeed + 5), (byte) -lookupBytes[14]);

			return IapValidationConstant.BUNDLE_CODE_M6;
		}

		return IapValidationConstant.BUNDLE_CODE_SUCCESS;
	}

	/**
	 * lookupBytes 테이블에서 문자열을 복원한다.
	 */
	private static String decodeString(short shortdata, byte bytedata, short shortdata1) {
		byte[] source = lookupBytes;
		// The first character is bytedata plus 65 and the length is shortdata1 plus 4, so
		// shortdata1 0 gives 4 characters; a shortdata1 below -4 throws.
		int cipherByte = bytedata + 65;
		int resultLen = shortdata1 + 4;
		byte[] resultBytes = new byte[resultLen];
		int lookupIndex = shortdata + 4;
		int currentIndex = 0;
		while (true) {
			int nextIndex = currentIndex + 1;
			// The index is advanced before its first use, so reads start at shortdata + 5, and
			// each later character adds that entry plus 1.
			lookupIndex++;
			resultBytes[currentIndex] = (byte) cipherByte;
			// The test uses the next index, so the loop stops after filling the last slot and
			// reads no entry for it.
			if (nextIndex == resultLen) {
				return new String(resultBytes, 0).intern();
			}
			cipherByte = cipherByte + source[lookupIndex] + 1;
			currentIndex = nextIndex;
		}
	}
}
