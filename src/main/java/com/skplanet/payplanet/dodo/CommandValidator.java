/*
 * Decides whether a command request may proceed and returns the first failing code from
 * IapValidationConstant. The constructor keeps the context only when it is an Activity. validate
 * then tests, in order, the activity, the runtime permission on API 23 and above, metadata,
 * network state, JSON validity and permissions, using checks inherited from RequestValidator.
 */
package com.skplanet.payplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class CommandValidator extends RequestValidator {

	private static final byte[] lookupBytes = {(byte) 54, (byte) -31, (byte) -77, (byte) -123,
			(byte) 17,
			(byte) 17, (byte) 17, (byte) 5, (byte) 29, (byte) 11, (byte) 12, (byte) 26,
			(byte) 16, (byte) 6, (byte) 22, (byte) 15, (byte) -62, (byte) 49, (byte) 61,
			(byte) 6, (byte) 30,
			(byte) 13, (byte) 10, (byte) 11, (byte) -7};

	public CommandValidator(Context context, String parameter) {
		super();

		// A null or non-Activity context leaves activity null, so validate always returns M1.
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		} else {
			this.activity = null;
		}

		this.parameter = parameter;
	}

	@Override
	public int validate() {
		if (activity == null) {
			return IapValidationConstant.BUNDLE_CODE_M1;
		}

		if (Build.VERSION.SDK_INT >= 23) {
			if (!checkPermissionForAndroidM()) {
				decodeString(-1, (byte) 1, 1).intern();
				decodeString(2, (byte) 0, 0).intern();
				return IapValidationConstant.BUNDLE_CODE_M6;
			}
		}
		if (!checkMetadata()) {
			return IapValidationConstant.BUNDLE_CODE_M3;
		}
		if (!checkNetworkState()) {
			return IapValidationConstant.BUNDLE_CODE_M4;
		}
		if (!checkJsonValidation()) {
			return IapValidationConstant.BUNDLE_CODE_M5;
		}
		if (!checkPermission()) {
			return IapValidationConstant.BUNDLE_CODE_M6;
		}

		return IapValidationConstant.BUNDLE_CODE_SUCCESS;
	}

	/**
	 * lookupBytes 테이블에서 문자열을 복원한다.
	 */
	private static String decodeString(int intdata, byte bytedata, int blockNum) {
		int lookupBlock = intdata + 4;
		byte[] source = lookupBytes;
		int cipherByte = 112 - bytedata * 47;
		// blockNum 0 gives 19 characters and blockNum 1 gives 4; the index is advanced before each
		// read, so reads start at intdata + 5.
		int resultLen = 19 - blockNum * 15;
		byte[] resultBytes = new byte[resultLen];
		int currentIndex = -1;
		int rearEnd = resultLen - 1;
		while (true) {
			currentIndex++;
			resultBytes[currentIndex] = (byte) cipherByte;
			if (currentIndex == rearEnd) {
				// Unlike the other helpers, this result is not interned.
				return new String(resultBytes, 0);
			}
			lookupBlock++;
			cipherByte = cipherByte + source[lookupBlock] - 16;
		}
	}

}
