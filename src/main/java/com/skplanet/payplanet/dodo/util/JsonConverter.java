/*
 * Converts Android Intents, Bundles, IntentFilters and SMS broadcast Intents to and from JSON text
 * with org.json. Every JSON key and type tag comes from decodeString, which reads encodedBytes as
 * a delta table; several arguments are also taken from encodedBytes entries or from keySeed
 * offsets. The typed form from convertBundle2TypeJson wraps each value as {tag: value}.
 * convertTypeJson2Bundle and the extras step of convertJson2Intent match the same tag strings,
 * built from identical decodeString arguments. Failures are reported as "" or null rather than
 * thrown. convertPdu2Json is the exception, since it catches only JSONException.
 */
package com.skplanet.payplanet.dodo.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is only a holder for static methods. Its private constructor blocks instantiation, and
 * keySeed is the only mutable field.
 */
public final class JsonConverter {

    /**
     * Writes the action, the type when present, and the extras as a nested typed object. Data,
     * flags and component are not written.
     */
    public final static String convertIntent2Json(Intent intent) {
        if (null == intent) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();

        try {
            // If the action is null, org.json's put removes the key instead of storing null, so
            // the key is absent from the output.
            jsonObject.put(decodeString(encodedBytes[5], (byte) (encodedBytes[5] | '8'), (byte) ((encodedBytes[5] | '8') & '_')), intent.getAction());
            if (null != intent.getType()) {
                jsonObject.put(decodeString(encodedBytes[61], encodedBytes[0], (short) 48), intent.getType());
            }
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // The typed JSON text is parsed back into a JSONObject so it nests as an object
                // rather than an escaped string. If the conversion returned "", the parse throws
                // JSONException and the whole method returns "".
                String extraJsonStr = convertBundle2TypeJson(bundle);
                JSONObject extraJsonObj = new JSONObject(extraJsonStr);
                // keySeed is 39 and never reassigned in the code shown, so the last two arguments
                // are 34 and 33.
                jsonObject.put(decodeString(encodedBytes[5], (byte) (keySeed - 5), (byte) (keySeed - 5 - 1)), extraJsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }

    /**
     * Expects each top-level value to be an object keyed by type tags. Each recognised tag is
     * stored with the matching Bundle setter, and unknown tags are skipped. An empty or null
     * string gives null. The Bundle exists before parsing starts, so malformed JSON gives an empty
     * or partly filled Bundle, not null.
     */
    public final static Bundle convertTypeJson2Bundle(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        Bundle bundle = null;
        try {
            bundle = new Bundle();
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator iter = jsonObject.keys();
            while(iter.hasNext()) {
                String key = iter.next().toString();
                // getJSONObject throws if a value is not an object. That ends the whole loop, but
                // entries already added stay in the returned Bundle.
                JSONObject innerObject = jsonObject.getJSONObject(key);
                Iterator innerIter = innerObject.keys();
                while(innerIter.hasNext()) {
                    String innerKey = innerIter.next().toString();
                    // If one inner object carries several recognised tags, each writes to the same
                    // key and the last tag iterated wins. Byte data is rebuilt with
                    // String.getBytes(), which uses the platform default charset.
                    if(innerKey.equals(decodeString(encodedBytes[4], (byte) (encodedBytes[4] | '('), (byte) encodedBytes[9]))) {
                        bundle.putByteArray(key, innerObject.getString(innerKey).getBytes());
                    } else if(innerKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | '='), (byte) encodedBytes[7]))) {
                        bundle.putString(key, innerObject.getString(innerKey));
                    } else if(innerKey.equals(decodeString(encodedBytes[12], encodedBytes[1], encodedBytes[26]))) {
                        bundle.putBoolean(key, innerObject.getBoolean(innerKey));
                    } else if(innerKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'M'), encodedBytes[5]))) {
                        bundle.putInt(key, innerObject.getInt(innerKey));
                    } else if(innerKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'c'), encodedBytes[12]))) {
                        bundle.putDouble(key, innerObject.getDouble(innerKey));
                    } else if(innerKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'V'), encodedBytes[14]))) {
                        bundle.putLong(key, innerObject.getLong(innerKey));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Untyped form: nested Bundles recurse into nested objects, byte arrays become Strings in the
     * default charset, and other values go in as they are. Null values disappear, because put with
     * null removes the key.
     */
    public final static String convertBundle2Json(Bundle bundle) {
        if (null == bundle) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();

        try {
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                if (obj instanceof Bundle) {
                    String jsonStr = convertBundle2Json(bundle.getBundle(key));
                    // If a nested conversion fails and returns "", new JSONObject("") throws, so
                    // the outer call also returns "".
                    jsonObject.put(key, new JSONObject(jsonStr));
                } else if (obj instanceof byte[]) {
                    byte[] bytes = bundle.getByteArray(key);
                    jsonObject.put(key, new String(bytes));
                } else {
                    jsonObject.put(key, bundle.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }

    /**
     * Typed form: each key maps to an object with a single tag. Short goes under the Integer tag,
     * Character under the String tag and Float under the Double tag, so reading back yields int,
     * String and double. Nested Bundles are recursed and stored untagged.
     */
    public final static String convertBundle2TypeJson(Bundle bundle) {
        if (null == bundle) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();

        try {
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                // A fresh inner object is made for every key, including nested Bundles, which skip
                // it through continue.
                JSONObject innerObject = new JSONObject();
                if (obj instanceof Bundle) {
                    String jsonStr = convertBundle2TypeJson(bundle.getBundle(key));
                    jsonObject.put(key, new JSONObject(jsonStr));
                    continue;
                }

                if (obj instanceof byte[]) {
                    // The byte array is stored as a String built with the platform default
                    // charset.
                    innerObject.put(decodeString(encodedBytes[4], (byte) (encodedBytes[4] | '('), (byte) encodedBytes[9]), new String((byte[])obj));
                } else if(obj instanceof Integer || obj instanceof Short) {
                    innerObject.put(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'M'), encodedBytes[5]), obj);
                } else if(obj instanceof Boolean) {
                    innerObject.put(decodeString(encodedBytes[12], encodedBytes[1], encodedBytes[26]), obj);
                } else if(obj instanceof String || obj instanceof Character) {
                    innerObject.put(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | '='), encodedBytes[7]), obj);
                } else if(obj instanceof Double || obj instanceof Float) {
                    innerObject.put(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'c'), encodedBytes[12]), obj);
                } else if(obj instanceof Long) {
                    innerObject.put(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'V'), encodedBytes[14]), obj);
                } else {
                    // Values of any other type go under a fallback tag. Neither reader has a
                    // branch for that tag, so such values are skipped when read back.
                    innerObject.put(decodeString(encodedBytes[12], encodedBytes[0], encodedBytes[40]), obj);
                }

                jsonObject.put(key, innerObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }

    /**
     * Returns null for input that is not a JSON object. Each section is optional and must hold a
     * JSON array. Arrays are walked from last to first, so items are added in reverse order. Any
     * JSONException, such as a wrong type or missing field, or a MalformedMimeTypeException from
     * addDataType returns null instead of a partial filter.
     */
    public final static IntentFilter convertJson2IntentFilter(String jsonString) {
        if (!isJsonObject(jsonString)) {
            return null;
        }

        IntentFilter filter = new IntentFilter();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Action
            if (jsonObject.has(decodeString(encodedBytes[5], (byte) (encodedBytes[5] | '8'), (byte) ((encodedBytes[5] | '8') & '_')))) {
                // The same decodeString arguments build the action key in convertIntent2Json and
                // convertJson2Intent.
                JSONArray actionArray = jsonObject.getJSONArray(decodeString(encodedBytes[5], (byte) (encodedBytes[5] | '8'), (byte) ((encodedBytes[5] | '8') & '_')));
                for (int i = actionArray.length() - 1; i >= 0; i--) {
                    filter.addAction(actionArray.getString(i));
                }
            }

            // Category
            if (jsonObject.has(decodeString(encodedBytes[23], encodedBytes[9], (byte) (encodedBytes[9] | 8)))) {
                JSONArray catArray = jsonObject.getJSONArray(decodeString(encodedBytes[23], encodedBytes[9], (byte) (encodedBytes[9] | 8)));
                for (int i = catArray.length() - 1; i >= 0; i--) {
                    filter.addCategory(catArray.getString(i));
                }
            }

            // Data types
            if (jsonObject.has(decodeString(encodedBytes[23], encodedBytes[23], (byte) (keySeed & -8)))) {
                JSONArray typeArray = jsonObject.getJSONArray(decodeString(encodedBytes[23], encodedBytes[23], (byte) (keySeed & -8)));
                for (int i = typeArray.length() - 1; i >= 0; i--) {
                    filter.addDataType(typeArray.getString(i));
                }
            }

            // Data scheme
            if(jsonObject.has(decodeString(encodedBytes[29], 53, (short) 32))) {
                JSONArray schemeArray = jsonObject.getJSONArray(decodeString(encodedBytes[29], 53, (short) 32));
                for(int i=schemeArray.length()-1; i>=0; i--) {
                    filter.addDataScheme(schemeArray.getString(i));
                }
            }

            // Data path
            if (jsonObject.has(decodeString(encodedBytes[23], encodedBytes[12], (byte) (encodedBytes[12] | ' ')))) {
                JSONArray pathArray = jsonObject.getJSONArray(decodeString(encodedBytes[23], encodedBytes[12], (byte) (encodedBytes[12] | ' ')));
                for (int i = pathArray.length() - 1; i >= 0; i--) {
                    // Each path entry is an object holding a string and an int, passed as the path
                    // and pattern type to addDataPath. The int is read under the same key string
                    // that convertJson2Intent uses for the intent type.
                    JSONObject obj = pathArray.getJSONObject(i);
                    filter.addDataPath(obj.getString(decodeString(encodedBytes[61], 56, encodedBytes[1])), obj.getInt(decodeString(encodedBytes[61], encodedBytes[0], (short) 48)));
                }
            }

            // Data authority
            if (jsonObject.has(decodeString(encodedBytes[14], (byte) (encodedBytes[14] | 'E'), (short) 29))) {
                JSONArray authorityArray = jsonObject.getJSONArray(decodeString(encodedBytes[14], (byte) (encodedBytes[14] | 'E'), (short) 29));
                for (int i = authorityArray.length() - 1; i >= 0; i--) {
                    // Each authority entry is an object with two strings, passed in order as the
                    // host and port arguments of addDataAuthority.
                    JSONObject obj = authorityArray.getJSONObject(i);
                    filter.addDataAuthority(
                            obj.getString(decodeString(encodedBytes[61], encodedBytes[1], (byte) (encodedBytes[1] & -9))),
                            obj.getString(decodeString(encodedBytes[61], (byte) (encodedBytes[61] | '`'), (byte) encodedBytes[1])));
                }
            }
        } catch (JSONException e) {
            return null;
        } catch (IntentFilter.MalformedMimeTypeException e) {
            return null;
        }

        return filter;
    }

    /**
     * Reads every field into locals first and applies them together at the end. The action key is
     * required: getString throws when it is missing, and the method returns null. Input that is
     * not a JSON object also returns null.
     */
    public final static Intent convertJson2Intent(String jsonString) {
        if (!isJsonObject(jsonString)) {
            return null;
        }

        Intent intent = new Intent();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Intent start!!!
            String action = jsonObject.getString(decodeString(encodedBytes[5], (byte) (encodedBytes[5] | '8'), (byte) ((encodedBytes[5] | '8') & '_')));

            // 1. read type
            String type = null;
            if (jsonObject.has(decodeString(encodedBytes[61], encodedBytes[0], (short) 48))) {
                type = jsonObject.getString(decodeString(encodedBytes[61], encodedBytes[0], (short) 48));
            }

            // 2. read data
            Uri data = null;
            // With keySeed at 39, the start argument is 36.
            if (jsonObject.has(decodeString(encodedBytes[66], (byte) (keySeed - 3), (short) 49))) {
                data = Uri.parse(jsonObject.getString(decodeString(encodedBytes[66], (byte) (keySeed - 3), (short) 49)));
            }

            // 3. read flags
            int flags = -1;
            // keySeed - 5 = 34 here.
            if (jsonObject.has(decodeString(encodedBytes[61], encodedBytes[75], (byte) (keySeed - 5)))) {
                flags = jsonObject.getInt(decodeString(encodedBytes[61], encodedBytes[75], (byte) (keySeed - 5)));
            }

            // 4. read component
            ComponentName component = null;
            if (jsonObject.has(decodeString(encodedBytes[14], 69, (short) 31))) {
                JSONObject compObj = jsonObject.getJSONObject(decodeString(encodedBytes[14], 69, (short) 31));
                String pkg = null;
                String cls = null;
                if (compObj.has(decodeString(encodedBytes[60], (byte) (encodedBytes[60] | 'P'), encodedBytes[1]))) {
                    pkg = compObj.getString(decodeString(encodedBytes[60], (byte) (encodedBytes[60] | 'P'), encodedBytes[1]));
                }

                // keySeed + 1 = 40 here.
                if (compObj.has(decodeString(encodedBytes[6], (byte) (keySeed + 1), (short) 31))) {
                    cls = compObj.getString(decodeString(encodedBytes[6], (byte) (keySeed + 1), (short) 31));
                }

                // A component is built only when both the package and class strings are non-empty.
                // A component object with just one of them is ignored.
                if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) {
                    component = new ComponentName(pkg, cls);
                }
            }

            // 5. read extras
            if (jsonObject.has(decodeString(encodedBytes[5], (byte) (keySeed - 5), (byte) (keySeed - 5 - 1)))) {
                // Extras must be an array of objects, each mapping keys to {tag: value}. The array
                // is walked from last to first and putExtra overwrites, so for a duplicated key
                // the entry from array element 0 is written last and wins.
                JSONArray extraArray = jsonObject.getJSONArray(decodeString(encodedBytes[5], (byte) (keySeed - 5), (byte) (keySeed - 5 - 1)));
                for (int i = extraArray.length() - 1; i >= 0; i--) {
                    JSONObject innerObject = extraArray.getJSONObject(i);
                    Iterator iter = innerObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        // A non-object value throws JSONException, and the whole method returns
                        // null even if other extras were valid.
                        JSONObject extraObj = innerObject.getJSONObject(key);

                        Iterator extraIter = extraObj.keys();
                        while(extraIter.hasNext()) {
                            String extraKey = extraIter.next().toString();
                            if (extraKey.equals(decodeString(encodedBytes[4], (byte) (encodedBytes[4] | '('), (byte) encodedBytes[9]))) {
                                intent.putExtra(key, extraObj.getString(extraKey).getBytes());
                            } else if(extraKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | '='), (byte) encodedBytes[7]))) {
                                intent.putExtra(key, extraObj.getString(extraKey));
                            } else if(extraKey.equals(decodeString(encodedBytes[12], encodedBytes[1], encodedBytes[26]))) {
                                intent.putExtra(key, extraObj.getBoolean(extraKey));
                            } else if(extraKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'M'), encodedBytes[5]))) {
                                intent.putExtra(key, extraObj.getInt(extraKey));
                            } else if(extraKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'c'), encodedBytes[12]))) {
                                intent.putExtra(key, extraObj.getDouble(extraKey));
                            } else if(extraKey.equals(decodeString(encodedBytes[12], (byte) (encodedBytes[12] | 'V'), encodedBytes[14]))) {
                                intent.putExtra(key, extraObj.getLong(extraKey));
                            }
                        }
                    }
                }
            }

            // Intent end!!!
            if (null != action) {
                intent.setAction(action);
            }
            if (null != type) {
                intent.setType(type);
            }
            if (null != data) {
                intent.setData(data);
            }
            if (null != component) {
                intent.setComponent(component);
            }
            if (-1 != flags) {
                intent.setFlags(flags);
            }

        } catch (JSONException e) {
            return null;
        }

        return intent;
    }

    /**
     * Parses the text only to check it; the parsed object is thrown away. Returns false for null,
     * empty text, JSON arrays and malformed JSON.
     */
    private static boolean isJsonObject(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        boolean result = false;
        try {
            JSONObject json = new JSONObject(jsonStr);
            result = true;
        } catch (JSONException e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the Intent's serializable extra as an Object[] of PDU byte arrays and parses each with
     * SmsMessage.createFromPdu. It writes the action, the PDU count, and one object per message
     * with its originating address and body.
     */
    public final static String convertPdu2Json(Intent intent) {
        if (null == intent) {
            return "";
        }
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(decodeString(encodedBytes[5], (byte) (encodedBytes[5] | '8'), (byte) ((encodedBytes[5] | '8') & '_')), intent.getAction());

            Object[] pdus = (Object[]) intent.getSerializableExtra(decodeString(encodedBytes[61], 93, encodedBytes[1]));
            int length = pdus.length;
            jsonObject.put(decodeString(encodedBytes[6], 90, (short) 31), length);
            JSONArray array = new JSONArray();
            for (int i = 0; i < length; i++) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
                JSONObject container = new JSONObject();
                container.put(decodeString(encodedBytes[60], encodedBytes[32], (byte) (encodedBytes[32] | '\u0010')), smsMessage.getOriginatingAddress());
                container.put(decodeString(encodedBytes[61], 96, (short) 30), smsMessage.getMessageBody());
                array.put(container);
            }

            // The message array is added only when it has at least one entry, so zero PDUs give
            // the action and a count of 0 only.
            if (array.length() > 0) {
                // keySeed + 2 = 41 here.
                jsonObject.put(decodeString(encodedBytes[60], 29, (byte) (keySeed + 2)), array);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private JsonConverter() {
    }
    /**
     * Read only, never assigned in the code shown. Offsets from it feed several decodeString
     * arguments.
     */
    private static int keySeed = 39;
    /**
     * Plays two roles: single entries are passed as decodeString arguments, and the whole array is
     * the delta table decodeString walks.
     */
    private static final byte[] encodedBytes = {80, 44, 39, -113, 1, 5, 4, 15, -9, 23, -10, 19, 0, 14, 8, -5, 8, -13,
            4, 10, -8, 8, 0, 7, -7, -9, 22, 1, -10, 9, 5, -7, 13, 7, 14, 0, 5, 1, 1, -7, 11, 8, 4, 19, -9, 8, 1, -13,
            21, -10, -1, 21, -17, 20, -14, 7, -1, 10, -6, 9, 6, 3, -23, 11, -9, 20, 2, -1, -7, 21, -2, 0, -15, 20, -6,
            16, 2, -16, 8, 0, 0, 21, -13, 4, 10, 5, 9, 8, -9, 8, 5, 2, 16, -11, 16, 2, -1, 21, -17, 21, 7, -7, -9, -1,
            21, -17, 17, -13, 21, -10};

    // Rebuilds an interned string from the encoded byte table.
    private static String decodeString(short length, int start, short offset) {
        // Output size is length + 1. The first value is offset + 68, and index starts at 103 -
        // start. Each later byte adds table[index] - 2 and is cut to 8 bits. With length 5 and
        // start 29, six bytes are built from table entries 74 to 78; an index past the end throws.
        // intern() makes equal results share one String instance.
        int value = offset + 68;
        byte[] table = encodedBytes;
        int size = length + 1;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int index = 103 - start;
        int pos = 0;
        while (true) {
            bytes[pos] = ((byte) value);
            if (pos == last) {
                break;
            }

            value += table[index++];
            value += -2;
            ++pos;
        }

        return new String(bytes, 0).intern();
    }
}
