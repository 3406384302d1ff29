/*
 * Checks a command request in a fixed order and returns the first failing code. A non-Activity
 * context gives -1; on Android M and later, a failed runtime permission check gives -6. After that
 * come metadata (-3), network (-4), JSON (-5) and a second permission check (-6), and 0 means
 * every check passed. The check methods and the activity and parameter fields come from
 * RequestValidator.
 */
package com.skplanet.payplanet.dodo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class CommandRequestValidator extends RequestValidator {

    private static final byte[] validationData = {

            (byte)0x36, (byte)0xe1, (byte)0xb3, (byte)0x85, (byte)0x11, (byte)0x11, (byte)0x11, (byte)0x05,
            (byte)0x1d, (byte)0x0b, (byte)0x0c, (byte)0x1a, (byte)0x10, (byte)0x06, (byte)0x16, (byte)0x0f,
            (byte)0xc2, (byte)0x31, (byte)0x3d, (byte)0x06, (byte)0x1e, (byte)0x0d, (byte)0x0a, (byte)0x0b,
            (byte)0xf9
    };

    /**
     * Only an Activity context is kept. Any other context leaves activity null, so validate
     * returns -1 before running any check.
     */
    public CommandRequestValidator(Context context, String param) {
        if(context instanceof Activity == true) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        parameter = param;
    }

    @Override
    public int validate(){

        if(activity == null) {
            return -1;
        }

        // Build.VERSION_CODES.M is API 23, where runtime permissions apply.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkPermissionForAndroidM() == false){
                decodeString( -1, (byte)1, 1).intern();
                decodeString(2, (byte)0, 0).intern();
                return -6;//Missing permission exception
            }
        }

        if(checkMetadata() == false) {
            return -3;
        }

        if(checkNetworkState() == false) {
            return -4;
        }

        if(checkJsonValidation() == false) {
            return -5;
        }

        if(checkPermission() == false) {
            return -6;
        }



        return 0;
    }

    // Rebuilds a string from the running differences stored in validationData
    private static String decodeString(int offset, byte seed, int lengthKey) {
        // The output length is 19 - 15 * lengthKey, giving 19 characters for lengthKey 0 and 4 for
        // lengthKey 1. The start value is 0x70 - 47 * seed. m is advanced before each read, so the
        // first entry used is offset + 5, and each step adds an entry and subtracts 16.
        int i = offset + 4;
        int j = 0x70 - 47 * seed;
        byte[] key = new byte[19 - 15 * lengthKey];
        int k = 0;
        int l = key.length - 1;
        int m = i;

        do{
            key[k] = (byte)j;
            if(k == l) {
                return new String(key, 0);
            }
            m++;
            j = j + validationData[m] - 16;
            k++;
        } while (true);
    }

}
