/*
 * Maps the result codes from the request validators to the message strings that go into result
 * bundles. Apart from the literal success text, each message is rebuilt at run time:
 * getBundleResultMessage picks three arguments for each code, and decodeMessage expands them into
 * a string by walking encodedMessages as running differences. The table and decodeKey are static
 * and shared by every caller, so editing either changes the messages for all codes that read those
 * entries.
 */
package com.skplanet.payplanet.dodo;

public class IapValidationConstant {


    /**
     * Codes run from 0 for success down to -6. The validators return them and DodoClient turns
     * them into bundles through getBundleResultMessage.
     */
    public static final int BUNDLE_CODE_SUCCESS = 0;
    public static final int BUNDLE_CODE_M1 = -1;
    public static final int BUNDLE_CODE_M2 = -2;
    public static final int BUNDLE_CODE_M3 = -3;
    public static final int BUNDLE_CODE_M4 = -4;
    public static final int BUNDLE_CODE_M5 = -5;
    public static final int BUNDLE_CODE_M6 = -6;

    public static final String BUNDLE_MESSAGE_SUCCESS = "Request success";

    /**
     * Signed running differences read by decodeMessage. Java bytes are signed, so an entry written
     * as 0x80 or above counts as negative when it is added.
     */
    private static final byte[] encodedMessages = {
            (byte)0x29, (byte)0xc2, (byte)0x4a, (byte)0xe1, (byte)0x15, (byte)0x0e, (byte)0x06, (byte)0xf2,
            (byte)0x10, (byte)0x03, (byte)0xae, (byte)0x48, (byte)0xfd, (byte)0x0a, (byte)0x05, (byte)0xfb,
            (byte)0x01, (byte)0xbe, (byte)0x1c, (byte)0xe8, (byte)0x32, (byte)0x1e, (byte)0xfb, (byte)0xfe,
            (byte)0x14, (byte)0xf4, (byte)0xbd, (byte)0x45, (byte)0x07, (byte)0xff, (byte)0x00, (byte)0x0a,
            (byte)0xb7, (byte)0x2b, (byte)0x1a, (byte)0x11, (byte)0xe9, (byte)0x10, (byte)0xff, (byte)0xc0,
            (byte)0x43, (byte)0x04, (byte)0x13, (byte)0xf7, (byte)0x0f, (byte)0xf5, (byte)0x0d, (byte)0x07,
            (byte)0xa9, (byte)0x4b, (byte)0x07, (byte)0xb4, (byte)0x23, (byte)0x2f, (byte)0xf8, (byte)0x10,
            (byte)0xff, (byte)0xfc, (byte)0xfd, (byte)0xeb, (byte)0x16, (byte)0x0f, (byte)0xfd, (byte)0xff,
            (byte)0x01, (byte)0x10, (byte)0x03, (byte)0xbc, (byte)0x4c, (byte)0xf7, (byte)0x01, (byte)0x15,
            (byte)0x0e, (byte)0x06, (byte)0xf2, (byte)0x10, (byte)0x03, (byte)0xae, (byte)0x48, (byte)0xfd,
            (byte)0x0a, (byte)0x05, (byte)0xfb, (byte)0x01, (byte)0xbe, (byte)0x1c, (byte)0xe8, (byte)0x32,
            (byte)0x1e, (byte)0xfb, (byte)0xfe, (byte)0x14, (byte)0xf4, (byte)0xbd, (byte)0x45, (byte)0x07,
            (byte)0xff, (byte)0x00, (byte)0x0a, (byte)0xb7, (byte)0x52, (byte)0xf7, (byte)0x0f, (byte)0xfd,
            (byte)0xfe, (byte)0x0c, (byte)0x02, (byte)0xf8, (byte)0x08, (byte)0x01, (byte)0x07, (byte)0xaf,
            (byte)0x4b, (byte)0x07, (byte)0xb4, (byte)0x56, (byte)0xf6, (byte)0x03, (byte)0x0c, (byte)0xaf,
            (byte)0x46, (byte)0x03, (byte)0x13, (byte)0xf5, (byte)0xfc, (byte)0x04, (byte)0x15, (byte)0x0e,
            (byte)0x06, (byte)0xf2, (byte)0x10, (byte)0x03, (byte)0xae, (byte)0x48, (byte)0xfd, (byte)0x0a,
            (byte)0x05, (byte)0xfb, (byte)0x01, (byte)0xbe, (byte)0x1c, (byte)0xe8, (byte)0x32, (byte)0x1e,
            (byte)0xfb, (byte)0xfe, (byte)0x14, (byte)0xf4, (byte)0xbd, (byte)0x45, (byte)0x07, (byte)0xff,
            (byte)0x00, (byte)0x0a, (byte)0xb7, (byte)0x4f, (byte)0xfa, (byte)0x11, (byte)0xef, (byte)0xce,
            (byte)0x39, (byte)0xff, (byte)0x15, (byte)0xef, (byte)0xc1, (byte)0x4b, (byte)0x07, (byte)0xb4,
            (byte)0x23, (byte)0x2f, (byte)0xf8, (byte)0x10, (byte)0xff, (byte)0xfc, (byte)0xfd, (byte)0xeb,
            (byte)0x16, (byte)0x0f, (byte)0xfd, (byte)0xff, (byte)0x01, (byte)0x10, (byte)0x03, (byte)0xbc,
            (byte)0x4c, (byte)0xf7, (byte)0x01, (byte)0x15, (byte)0x0e, (byte)0x06, (byte)0xf2, (byte)0x10,
            (byte)0x03, (byte)0xae, (byte)0x48, (byte)0xfd, (byte)0x0a, (byte)0x05, (byte)0xfb, (byte)0x01,
            (byte)0xbe, (byte)0x1c, (byte)0xe8, (byte)0x30, (byte)0x19, (byte)0x11, (byte)0x05, (byte)0xfa,
            (byte)0x05, (byte)0xfb, (byte)0xb7, (byte)0x4b, (byte)0x0c, (byte)0xaf, (byte)0x57, (byte)0xfb,
            (byte)0xf5, (byte)0x17, (byte)0xed, (byte)0x0a, (byte)0x05, (byte)0xf7, (byte)0x03, (byte)0x0c,
            (byte)0xfb, (byte)0xbd, (byte)0x52, (byte)0xfe, (byte)0xfb, (byte)0xfe, (byte)0x14, (byte)0xf4,
            (byte)0xbd, (byte)0x45, (byte)0x0e, (byte)0x01, (byte)0xfa, (byte)0x05, (byte)0x00, (byte)0x10,
            (byte)0xff, (byte)0xf5, (byte)0xbd, (byte)0x56, (byte)0xf6, (byte)0xff, (byte)0xbd, (byte)0x50,
            (byte)0xf9, (byte)0x11, (byte)0x05, (byte)0xfa, (byte)0x05, (byte)0xfb, (byte)0xb7, (byte)0x48,
            (byte)0x05, (byte)0x0b, (byte)0x03, (byte)0x03, (byte)0x15, (byte)0x0e, (byte)0x06, (byte)0xf2,
            (byte)0x10, (byte)0x03, (byte)0xae, (byte)0x55, (byte)0x04, (byte)0xf0, (byte)0x02, (byte)0x04,
            (byte)0x10, (byte)0x02, (byte)0x15, (byte)0x0e, (byte)0x06, (byte)0xf2, (byte)0x10, (byte)0x03,
            (byte)0xae, (byte)0x48, (byte)0xfd, (byte)0x0a, (byte)0x05, (byte)0xfb, (byte)0x01, (byte)0xbe,
            (byte)0x1c, (byte)0xe8, (byte)0x38, (byte)0x0d, (byte)0x0d, (byte)0xff, (byte)0xfd, (byte)0xff,
            (byte)0x15, (byte)0xf7, (byte)0x08, (byte)0x01, (byte)0xb4, (byte)0x47, (byte)0x0f, (byte)0x02,
            (byte)0xff, (byte)0x05, (byte)0x15, (byte)0x0e, (byte)0x06, (byte)0xf2, (byte)0x10, (byte)0x03,
            (byte)0xae, (byte)0x48, (byte)0xfd, (byte)0x0a, (byte)0x05, (byte)0xfb, (byte)0x01, (byte)0xbe,
            (byte)0x1c, (byte)0xe8, (byte)0x2b, (byte)0x27, (byte)0x08, (byte)0xf3, (byte)0x0f, (byte)0xfe,
            (byte)0xf5, (byte)0x0d, (byte)0xb6, (byte)0x47, (byte)0x0f, (byte)0x02, (byte)0xff, (byte)0x05
    };

    /**
     * This mutable static is read only in the -4 case. Changing it moves where that message starts
     * in the table.
     */
    private static int decodeKey = 0xa1;
    public static String getBundleResultMessage(int bundleCode){
        // Every case passes the same first argument, encodedMessages[30]. Only the length and
        // start arguments differ between codes.
        switch(bundleCode){

            case BUNDLE_CODE_SUCCESS:
                // The byte is sign-extended to int before the OR with 0x100. A negative entry
                // therefore comes through unchanged, while a non-negative one gains 256 and starts
                // further into the table.
                return decodeMessage(encodedMessages[30], encodedMessages[30], (short)(encodedMessages[30] | 0x100));

            case BUNDLE_CODE_M1:
                return decodeMessage(encodedMessages[30], encodedMessages[8], (short)302);

            case BUNDLE_CODE_M2:
                // The OR result is cast back to byte, so only its low 8 bits decide the length.
                // The third argument is a byte that is simply widened to short.
                return decodeMessage(encodedMessages[30], (byte)(encodedMessages[30] | 0x35), encodedMessages[30]);

            case BUNDLE_CODE_M3:
                return decodeMessage(encodedMessages[30], encodedMessages[53], (short)122);

            case BUNDLE_CODE_M4:
                // decodeKey | 0x16 is 0xa1 | 0x16 = 0xb7 = 183. Reading therefore starts at index
                // 187.
                return decodeMessage(encodedMessages[30], (byte)(encodedMessages[30] | 0x3b), (short)(decodeKey | 0x16));

            case BUNDLE_CODE_M5:
                return decodeMessage(encodedMessages[30], (byte)(encodedMessages[30] | 0x12), (short)270);

            case BUNDLE_CODE_M6:
                return decodeMessage(encodedMessages[30], encodedMessages[0], (short)encodedMessages[40]);

            // Any code outside 0..-6 reuses the arguments of -1, so it produces exactly the same
            // message as -1.
            default:
                return decodeMessage(encodedMessages[30], encodedMessages[8], (short)302);
        }
    }



    // Rebuilds a message from the running differences stored in encodedMessages
    private static String decodeMessage(int seed, byte lengthKey, short offset) {

        // The output has lengthKey + 15 characters. A lengthKey below -15 makes the array size
        // negative and throws NegativeArraySizeException.
        byte[] key = new byte[lengthKey + 0x0f];
        // Character 0 is 82 - 3 * seed, truncated to a byte. k is the last index and ends the
        // loop.
        int i = 0, j = 82 - 3 * seed, k = key.length - 1;
        // n characters consume n - 1 entries, from offset + 4 up to offset + n + 2. That whole
        // range must lie inside encodedMessages, or ArrayIndexOutOfBoundsException is thrown.
        int l = offset + 4;
        int m = l;

        do {

            key[i] = (byte) j;
            if (i == k) {
                // With a high byte of 0, this String constructor maps each byte to a char from 0
                // to 255. intern() makes repeated calls return one shared instance.
                return new String(key, 0).intern();
            }
            // Each step adds the next entry and subtracts 2. For example, j = 40 with entry 5
            // gives 43 for the next character.
            j = encodedMessages[m] + j - 2;
            i++;
            m++;
        } while (true);

    }
}
