/*
 * Checks a payment request in a fixed order and returns the first failing code, or 0 when the
 * payment may go on. The checks are a non-Activity context (-1), runtime permission on Android M
 * and later (-6), a payment activity (-2), metadata (-3), network (-4), mandatory fields (-5) and
 * the general permission check (-6). Each failing branch after the first permission check also
 * calls decodeString twice with arguments derived from validationData and decodeKey before
 * returning its code.
 */
package com.skplanet.payplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class PaymentRequestValidator extends RequestValidator {

    /**
     * Signed running differences read by decodeString.
     */
    private static final byte[] validationData = {

            (byte)0x05, (byte)0x6b, (byte)0xaa, (byte)0x97, (byte)0xea, (byte)0x0a, (byte)0xfc, (byte)0xfa,
            (byte)0xfc, (byte)0x12, (byte)0xf0, (byte)0xe7, (byte)0x13, (byte)0x0c, (byte)0xf5, (byte)0xfc,
            (byte)0x12, (byte)0xfa, (byte)0x02, (byte)0x06, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x04,
            (byte)0xfc, (byte)0xfd, (byte)0x07, (byte)0xe2, (byte)0x16, (byte)0x0e, (byte)0x02, (byte)0xf7,
            (byte)0x02, (byte)0xf8, (byte)0xe7, (byte)0x20, (byte)0xec, (byte)0x12, (byte)0xf0, (byte)0xea,
            (byte)0x0a, (byte)0xfc, (byte)0xfa, (byte)0xfc, (byte)0x12, (byte)0xf0, (byte)0x04, (byte)0xfc,
            (byte)0xfd, (byte)0x07, (byte)0xe4, (byte)0x14, (byte)0x0c, (byte)0xfa, (byte)0xfb, (byte)0x09,
            (byte)0xff, (byte)0xf5, (byte)0x05, (byte)0xfe, (byte)0x04, (byte)0xfc, (byte)0xfd, (byte)0x07,
            (byte)0xe1, (byte)0x17, (byte)0x0e, (byte)0xec, (byte)0x02, (byte)0xfc, (byte)0x12, (byte)0xec
    };

    /**
     * Mutable static, read by the -2, -4 and -6 branches.
     */
    private static int decodeKey = 0x1d;

    /**
     * As in CommandRequestValidator, a non-Activity context leaves activity null, which makes
     * validate return -1.
     */
    public PaymentRequestValidator(Context context, String param) {
        if(context instanceof Activity == true) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        parameter = param;
    }

    // Returns 0 when the payment request may go on, otherwise a negative result code
    @Override
    public int validate(){
        if(activity == null) {
            return -1;
        }

        // Because this runs before the other checks, a missing runtime permission reports -6 even
        // when later checks would also fail.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkPermissionForAndroidM() == false){
                return -6;//Missing permission exception
            }
        }

        if(hasPaymentActivity() == false) {
            // The byte casts keep only the low 8 bits, and the byte arguments are widened to short
            // when decodeString is called.
            byte offset = (byte)(validationData[29] + 1), seed = (byte)validationData[20];
            decodeString( offset, seed, (byte)seed);
            // decodeKey + 5 is 0x1d + 5 = 34, the same value as the literal 0x22 in the metadata
            // branch.
            byte secondOffset = (byte)(decodeKey + 5), secondSeed = (byte)0x35, secondLength = (byte)validationData[23];
            decodeString(secondOffset, secondSeed, secondLength);
            return -2;
        }

        if(checkMetadata() == false) {
            byte offset = (byte)(validationData[29] + 1), seed = (byte)(validationData[20]);
            decodeString( offset, seed, (byte)seed);
            byte secondSeed = (byte)0x22;
            byte secondLength = (byte)(validationData[55]);
            decodeString((short)55, secondSeed, secondLength);
            return -3;
        }

        if(checkNetworkState() == false) {
            byte offset = (byte)(validationData[29] + 1);
            byte seed = (byte)validationData[20];
            decodeString(offset, seed, seed);
            byte secondOffset = (byte)validationData[9];
            byte secondSeed = (byte)(decodeKey + 5);
            // decodeKey & 0x2f is 0x1d & 0x2f = 13, so this string has 17 characters.
            byte secondLength = (byte)(decodeKey & 0x2f);
            decodeString(secondOffset, secondSeed, secondLength);
            return -4;
        }

        if(validateMandatory() == false) {
            byte offset = (byte)(validationData[29] + 1);
            byte seed = (byte)validationData[20];
            decodeString(offset, seed, seed);
            byte secondOffset = (byte)validationData[56];
            // A negative byte is sign-extended before >>> 2, and its low 8 bits become the length.
            // If secondOffset were 21, the seed would be 21 and the length 5.
            byte secondSeed = (byte)(secondOffset & 0x35);
            byte secondLength = (byte)(secondSeed >>> 2);
            decodeString(secondOffset, secondSeed, secondLength);
            return -5;
        }

        if(checkPermission() == false) {
            decodeString((byte)(validationData[29] + 1), (byte)validationData[20], (byte)validationData[20]);
            // The table byte is negated as an int before the byte cast.
            decodeString((short)41, (byte)(decodeKey + 5), (byte)-validationData[14]);
            return -6;
        }

        return 0;
    }



    // Rebuilds a string from the running differences stored in validationData
    private static String decodeString(short offset, byte seed, short lengthKey) {
        // The output has lengthKey + 4 characters and starts at seed + 0x41. l is advanced before
        // each read, so the entries used run from offset + 5 upward, and each step adds the entry
        // plus 1. For example, lengthKey 13 gives 17 characters built from entries offset + 5 to
        // offset + 20.
        int i = 0;
        byte[] key = new byte[lengthKey + 4];
        int j = seed + 0x41;
        int k = offset + 4;
        int l = k;
        int m = key.length;

        do {
            l++;
            key[i] = (byte)j;
            if(i + 1 == m) {
                return new String(key, 0).intern();
            }
            j = j + validationData[l] + 1;
            i++;
        } while (true);

    }
}
