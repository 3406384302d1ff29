/*
 * Builds the request parameter text in two forms. One is a flat string that splices fixed
 * fragments between four caller values; the other is a JSON object holding a version field and a
 * nested data object. Both forms use the same decodeString arguments for the device-id and
 * product-id keys, so the key names match across them.
 */
package com.skplanet.payplanet.dodo.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterBuilder {

    /**
     * Combined with cipherTable entries to form decodeString arguments, so editing either one
     * changes the strings produced.
     */
    private static int cipherSeed = 63;
    private static final byte[] cipherTable = {
            125, -56, 51, 68, -4, 1, 9, -19, 16, -19, 19, -12, 3, 13, -19, 15, -14, -4, 1, 9, -19, 16, -19, 19, -17,
            11, -14, 6, -17, -2, 5, 3, -4, -19, 9, -8, -1, 6, -17, 10, -9, 9, 9, 3
    };

    /**
     * Each value follows a key fragment and one repeated fragment, and every value but the last is
     * followed by another repeated fragment. Values are appended verbatim with no escaping, and a
     * null value becomes the text "null".
     */
    public static String makePaymentParams(String deviceId, String productId, String vendorTrxId, String itemName) {


        StringBuilder builder = new StringBuilder();
        builder.append(decodeString((byte)(cipherSeed-4), cipherTable[8], (byte)-cipherTable[4]));
        builder.append(decodeString((byte)(cipherSeed&87), (byte)(cipherTable[5]-1), (byte)(cipherTable[5]-1)));
        builder.append(deviceId);
        builder.append(decodeString((byte)(cipherTable[5]-1), (byte)((cipherTable[5]-1)|31), (byte)(cipherTable[5]-1)));
        builder.append(decodeString((short)74, (byte)(cipherSeed&232), cipherTable[6]));
        builder.append(decodeString((byte)(cipherSeed&87), (byte)(cipherTable[5]-1), (byte)(cipherTable[5]-1)));
        builder.append(productId);
        builder.append(decodeString((byte)(cipherTable[5]-1), (byte)((cipherTable[5]-1)|31), (byte)(cipherTable[5]-1)));
        builder.append(decodeString((short)74, (byte)(cipherSeed&91), cipherTable[25]));
        builder.append(decodeString((byte)(cipherSeed&87), (byte)(cipherTable[5]-1), (byte)(cipherTable[5]-1)));
        builder.append(vendorTrxId);
        builder.append(decodeString((byte)(cipherTable[5]-1), (byte)((cipherTable[5]-1)|31), (byte)(cipherTable[5]-1)));
        builder.append(decodeString((short)78, (byte)-cipherTable[29], (byte)-cipherTable[29]));
        builder.append(decodeString((byte)(cipherSeed&87), (byte)(cipherTable[5]-1), (byte)(cipherTable[5]-1)));
        builder.append(itemName);
        return builder.toString();
    }

    public static String makeCommandParams(String deviceId, String productId, String iapVersion) {
        return buildJsonBody(deviceId, productId, iapVersion, null);
    }

    public static String makeCommandParams(String deviceId, String productId, String iapVersion, String password) {
        return buildJsonBody(deviceId, productId, iapVersion, password);
    }

    /**
     * Produces {versionKey: iapVersion, dataKey: {deviceKey: deviceId, productKey: [productId],
     * passwordKey: password}}. The product id is always wrapped in a one-element array, and the
     * password key is left out when password is null.
     */
    private static String buildJsonBody(String deviceId, String productId, String iapVersion, String password) {
        JSONObject headerJson = new JSONObject();
        JSONObject dataJson = new JSONObject();

        JSONArray prodArray = new JSONArray();
        try {
            headerJson.put(decodeString((short)71, (byte)7, (byte)(cipherTable[30])), iapVersion);

            dataJson.put(decodeString((byte)(cipherSeed-4), cipherTable[8], (byte)-cipherTable[4]), deviceId);
            prodArray.put(productId);
            dataJson.put(decodeString((short)74, (byte)(cipherSeed&232), cipherTable[6]), prodArray);
            if (password != null) {
                dataJson.put(decodeString((byte)(cipherSeed-4), (byte)-cipherTable[11], (byte)cipherTable[30]), password);
            }

            headerJson.put(decodeString((short)74, (byte)(cipherSeed>>>1), (byte)-cipherTable[4]), dataJson);

        } catch (JSONException e) {
            // On JSONException the partly filled header is still returned as text.
            e.printStackTrace();
        }

        return headerJson.toString();
    }

    // Rebuilds an obfuscated string from the byte table.
    private static String decodeString(short start, byte key, short len) {
        byte[] table = ParameterBuilder.cipherTable;
        // Produces len + 1 bytes. The first is start + 38, and each next one subtracts
        // table[offset] + 2, with offset starting at 44 - key; key must be at least len so the
        // reads stay inside the 44-entry table.
        byte[] buf = new byte[1 + len];
        int offset = 43 - key;
        for (int i = start + 38, n = buf.length - 1, j = 0; ; i -= table[offset] + 2, j++) {
            buf[j] = (byte) i;
            offset++;
            if (j == n) {
                // new String(buf, 0) maps each byte, negative ones included, to a char from 0 to
                // 255.
                return new String(buf, 0).intern();
            }
        }
    }
}
