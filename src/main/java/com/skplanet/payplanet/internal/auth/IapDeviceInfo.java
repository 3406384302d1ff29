/*
 * Gathers device, network, SIM and SDK details into a string map and serializes them two ways.
 * getDeviceInfo must run first: it fills infoMap from package metadata, the telephony and
 * connectivity services, a sandbox-only content-provider lookup and the PayplanetContext singleton.
 * toKvpString, toJsonObject and getMap only read what it stored. Every map key and literal value
 * is produced by decodeString, either once in a field initializer or again at the point of use. In
 * sandbox mode, the phone number and carrier come from the content provider first, with telephony
 * data as the fallback.
 */
package com.skplanet.payplanet.internal.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.skplanet.payplanet.iap.client.PayplanetContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 단말기에서 사용하는 App 버전, NetworkType, 단말기 번호, 단말기 모델, 단말기 USIM 여부, 통신사업자, 단말기 일련번호 등의
 * 정보를 수집한다.
 */

public final class IapDeviceInfo implements ParamInfo {
	/**
	 * Difference table read by decodeString, which walks a run of consecutive entries starting at
	 * its seed argument plus 4. Single entries are also used to build decodeString arguments, so
	 * changing any byte alters many decoded strings.
	 */
	private static final byte[] keyTable = {36, -19, -65, -39, -10, 6, -9, -1, 7, -4, 9, -3, -9, 7, -17, -5, 6, -5, 5, 10, -23, -7, 7, 9, 18, -4, -3, -11, 11, -3, -12, 5, 2, -11, 12, -4, -7, 13, -16, -4, 9, -3, -17, 5, 8, -25, 15, -15, -3, 8, -8, -1, -2, 2, -11, 12, -4, -7, 15, -15, -3, 8, -8, -1, -4, 9, -3, 3, -16, 72, 2, -11, 12, -4, -7, 13, -25, 15, -15, -3, 8, -8, -1, 3, -13, -9, 12, 0, -19, -2, 7, 2, -15, -9, 7, -2, 6, -11, 5, -14, -1, -8, 13, -11, -8, 56, 9, -2, -54, -14, 0, 61, -71, 6, -7, 2, 9, -15, 7, -17, 68, -61, 6, -17, 64, -65, 7, -12, -7, 12, -17, -2, 9, -7, 5, 54, -60, -7, 6, -11, -10, -11, -6, 6, -6, -14, -1, -2, 7, 0, -19, 9, -15, 11, -13, -7, -6, -50, -2, -17, 20, 6, -17, -7, 0, -5, 14, -8, 6, -11, -4, 8, -6, 8, -7, 1, 0, -10, 12, 1, -5, 16, 8, -6, -14, 9, -9, 0, -4, -8, -8, 0, 7, -12, 0, 12, -15, 6, -17, 52, -41, -17, 5, 8, -25, 15, -15, -3, 8, -8, -1, -4, 11, -9, -5, 5, 25};
	private Context context;
	private TelephonyManager telephonyManager;
	private HashMap<String, String> infoMap;

	/**
	 * Bit pattern that is ORed into or passed directly as decodeString arguments. It is not final,
	 * so reassigning it before construction would change every key decoded in the field
	 * initializers.
	 */
	private static int seed = 16;
	/**
	 * Field initializers run in declaration order after the static table and seed are set, so each
	 * key is decoded once per instance. Inline calls elsewhere with identical arguments yield the
	 * same interned string.
	 */
	private final String metaDataKey = decodeString((byte)(11|seed), (byte)(keyTable[69]+1), (short)193); private final String pairSeparator = decodeString((byte)-keyTable[200], (byte)keyTable[5], (short)137); private final String appVersionKey = decodeString((byte)(15|seed), (byte)-keyTable[2], (short)38); private final String phoneNumberKey = decodeString((byte)-keyTable[3], (short)77, (short)(172|seed)); private final String carrierKey = decodeString((byte)(keyTable[0]-1), (byte)(keyTable[120]-1), (short)((keyTable[120]-1)|0x10)); private final String networkTypeKey = decodeString((byte)(14|seed), (short)78, (short)keyTable[10]); private final String deviceIdKey = decodeString((short)38, (byte)(keyTable[69]+1), (short)138); private final String deviceModelKey = decodeString((byte)(keyTable[0]+1), (short)77, (short)keyTable[18]); private final String simSerialKey = decodeString((byte)-keyTable[3], (byte)(67|seed), (short)(seed|0xa2)); private final String simStateKey = decodeString((short)34, (byte)(67|seed), (short)167); private final String sdkSandboxKey = decodeString((byte)(15|seed), (byte)(seed|64), (short)(seed|0xc)); private final String sdkVersionKey = decodeString((byte)(12|seed), (byte)(seed|64), (short)66); private final String carrierNameFallback = decodeString((short)38, (short)76, (short)(47|seed));
	private final String carrierNameAlternative = decodeString((short)38, (byte)(67|seed), (short)(76|seed));
	private final String carrierNameDefault = decodeString((byte)-keyTable[3], (byte)(67|seed), (short)164);
	private final String valueSeparator = decodeString((short)40, (short)75, (short)137);

	/**
	 * Only stores the context and an empty map. Telephony access is deferred to
	 * getTelephonyManager, and nothing is collected until getDeviceInfo runs.
	 */
	public IapDeviceInfo(Context context) {
		this.context = context;
		this.infoMap = new HashMap<>();
	}

	@Override
	public final boolean getDeviceInfo() {

		infoMap.put(appVersionKey, getAppVersion());

		// Outside sandbox mode, queryContentValue returns null, so the number always comes from
		// getLine1Number.
		String phoneNumber = queryContentValue(decodeString((byte)-keyTable[3], (short)77, (short)(seed | 0xac)));

		if (phoneNumber == null) {
			phoneNumber = getTelephonyManager().getLine1Number();
			if(phoneNumber != null) {
				// When the line number starts with the decoded prefix, its first three characters
				// are dropped and another decoded prefix is prepended.
				if (phoneNumber.startsWith(decodeString((byte)-keyTable[200], (byte)keyTable[28], (short)160))) {

					phoneNumber = decodeString((byte)-keyTable[200], (byte)seed, (short)(seed|0xa1)) + phoneNumber.substring(3, phoneNumber.length());
				}
			}
		}

		// A null number is stored as a null value. toJsonObject later swaps it for a decoded
		// placeholder.
		infoMap.put(phoneNumberKey, phoneNumber);
		infoMap.put(carrierKey, getCarrierName());

		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(decodeString((byte)(14|seed), (byte)(keyTable[120]-1), (short)141));
		// getActiveNetworkInfo is null when no network is active, which leaves type null in the
		// map.
		NetworkInfo activeNetwork = cManager.getActiveNetworkInfo();
		String type = null;
		if(activeNetwork != null) {
			switch (activeNetwork.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					type = decodeString((short)38, (byte)(71|seed), (short)((71|seed)<<1));
					break;
				case ConnectivityManager.TYPE_MOBILE:
					type = decodeString((byte)keyTable[0], (short)77, (short)207);
					break;
				default:
					// Any other connection type is stored as its numeric constant; for example,
					// TYPE_ETHERNET is stored as "9".
					type = Integer.toString(activeNetwork.getType());
					break;
			}
		}
		infoMap.put(networkTypeKey, type);
		infoMap.put(deviceIdKey, getTelephonyManager().getDeviceId());
		infoMap.put(deviceModelKey, Build.MODEL);
		// The SIM state collapses to two decoded values: one for SIM_STATE_ABSENT and another for
		// every other state, including locked or unknown.
		infoMap.put(simStateKey, (getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_ABSENT) ? decodeString((byte)(keyTable[0]+1), (short)70, (short)79):decodeString((short)38, (byte)(seed | 0x44), (short)160));
		infoMap.put(simSerialKey, getTelephonyManager().getSimSerialNumber());
		infoMap.put(sdkVersionKey, PayplanetContext.getInstance().getIAP_SDK_VERSION());
		infoMap.put(sdkSandboxKey, PayplanetContext.getInstance().getSandboxMode() ? decodeString((byte)-keyTable[200], (byte)keyTable[0], (short)keyTable[175]):decodeString((byte)-keyTable[200], (byte)-keyTable[157], (short)79));

		// Returns true unless the SIM was absent. The map is never cleared, so repeated calls
		// overwrite the same keys rather than adding new ones.
		return !infoMap.get(simStateKey).equals(decodeString((byte)(keyTable[0]+1), (short)70, (short)79));
	}

	@Override
	public final String toKvpString() {

		// Joins the entries as key=value, with a decoded separator between entries but none after
		// the last. For example, a→1 and b→2 give "a=1", then the separator, then "b=2". Order
		// follows HashMap iteration, null values print as "null", and an empty map yields "".
		StringBuilder sb = new StringBuilder();
		Iterator<String> i = infoMap.keySet().iterator();

		while (i.hasNext()) {
			String key = i.next();
			String value = infoMap.get(key);
			sb.append(key);
			sb.append('=');
			sb.append(value);
			if (i.hasNext()) {
				sb.append(decodeString((byte)-keyTable[200], (byte)keyTable[5], (short)137));
			}
		}

		return sb.toString();
	}

	@Override
	public final JSONObject toJsonObject() {
		// Nests two objects under decoded keys beside the top-level app version. JSONObject.put
		// with a null value removes the key, so null carrier or network entries are omitted, while
		// the phone number and SIM serial get a placeholder. A JSONException returns a partly
		// filled object.
		JSONObject jo = new JSONObject();
		JSONObject deviceInfo = new JSONObject();
		JSONObject vasSdkInfo = new JSONObject();

		try {
			deviceInfo.put(phoneNumberKey, infoMap.get(phoneNumberKey) == null ? decodeString((short)38, (short)78, (short)(seed|0x49)) : infoMap.get(phoneNumberKey));
			deviceInfo.put(carrierKey, infoMap.get(carrierKey));
			deviceInfo.put(deviceIdKey, infoMap.get(deviceIdKey));
			deviceInfo.put(deviceModelKey, infoMap.get(deviceModelKey));
			deviceInfo.put(simSerialKey, infoMap.get(simSerialKey) == null ? decodeString((short)38, (short)78, (short)(seed|0x49)) : infoMap.get(simSerialKey));
			deviceInfo.put(simStateKey, infoMap.get(simStateKey));
			deviceInfo.put(networkTypeKey, infoMap.get(networkTypeKey));
			// This extra device field always holds the same decoded placeholder.
			deviceInfo.put(decodeString((short)38, (byte)(69|seed), (short)keyTable[160]), decodeString((short)38, (short)78, (short)(seed|0x49)));
			vasSdkInfo.put(IapDeviceInfo.decodeString((short)38, (short)77, (short)-keyTable[136]), infoMap.get(sdkSandboxKey));
			vasSdkInfo.put(IapDeviceInfo.decodeString((byte)(keyTable[0]-1), (byte)(70|seed), (short)keyTable[135]), infoMap.get(sdkVersionKey));
			jo.put(appVersionKey, infoMap.get(appVersionKey));
			jo.put(IapDeviceInfo.decodeString((short)38, (byte)(69|seed), (short)(seed|0xae)), deviceInfo);
			jo.put(IapDeviceInfo.decodeString((byte)keyTable[0], (byte)(64|seed), (short)(seed|0x21)), vasSdkInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Builds its result from decoded fragments around the PayplanetContext SDK version and a fresh
	 * getAppVersion call. It does not read infoMap, so it works before getDeviceInfo runs.
	 */
	public final String getSdkVersion() {
		return IapDeviceInfo.decodeString((byte)(keyTable[0]-1), (byte)keyTable[87], (short)((int)keyTable[87]|0x99)) + IapDeviceInfo.decodeString((short)40, (byte)keyTable[87], (short)keyTable[87]) + PayplanetContext.getInstance().getIAP_SDK_VERSION() + IapDeviceInfo.decodeString((short)40, (byte)(11|seed), (short)(196|seed)) + getAppVersion() + IapDeviceInfo.decodeString((short)40, (byte)(11|seed), (short)(161|seed));
	}

	/**
	 * Reads the integer meta-data stored under metaDataKey. Bundle.getInt returns 0 for a missing
	 * key; no meta-data at all and NameNotFoundException also leave 0, so the result is then "0".
	 */
	private String getAppVersion() {

		int versionCode = 0;

		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) versionCode = metaData.getInt(metaDataKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return Integer.toString(versionCode);
	}

	/**
	 * Looks up the telephony service on first use and caches it for all later calls.
	 */
	private TelephonyManager getTelephonyManager() {
		if (this.telephonyManager == null) {
			this.telephonyManager = (TelephonyManager) this.context.getSystemService(decodeString((byte)(keyTable[0]+1), (byte)(seed|64), (short)keyTable[175]));
		}

		return this.telephonyManager;
	}

	/**
	 * Reads only the first cursor row. It returns the infoType column's value only when the row's
	 * type column equals the decoded literal, and returns null otherwise or outside sandbox mode.
	 */
	private String queryContentValue(String infoType) {
		String value = null;
		String mode = PayplanetContext.getInstance().getSandboxMode() ? decodeString((byte)-keyTable[200], (byte)keyTable[0], (short)keyTable[175]):decodeString((byte)-keyTable[200], (byte)-keyTable[157], (short)79);

		// only queried in sandbox mode
		if (mode.equalsIgnoreCase(decodeString((byte)-keyTable[200], (byte)keyTable[0], (short)keyTable[175]))) {
			Uri phoneUri = Uri.parse(decodeString((byte)keyTable[87], (byte)(67|keyTable[87]), (short)((67|keyTable[87])|28)));
			Cursor c = context.getContentResolver().query(phoneUri, null, null, null, null);

			if (c != null) {
				if (c.moveToNext()) {
					// One column identifies the row's type, and the column named by infoType
					// supplies the returned value.
					int infoTypeIdx = c.getColumnIndex(decodeString((byte)keyTable[0], (byte)(keyTable[120]+1), (short)-keyTable[20]));

					int valueIdx = c.getColumnIndex(infoType);
					String name = c.getString(infoTypeIdx);
					String rowValue = c.getString(valueIdx);

					if(name.equalsIgnoreCase(decodeString((short)38, (byte)(68|seed), (short)160))) {
						value = rowValue;
					}
				}
				c.close();
			}
		}

		return value;
	}

	private String getCarrierName()	{
		// Priority order is the content-provider value, then a name mapped from the SIM operator
		// code, then the raw operator code when no branch matches.
		String carrierName = getTelephonyManager().getSimOperator();
		String carrierNameFromContentProvider = queryContentValue(decodeString((byte)(keyTable[0]-1), (byte)(keyTable[120]-1), (short)((keyTable[120]-1)|0x10)));

		if(carrierNameFromContentProvider != null) {
			carrierName = carrierNameFromContentProvider; } else {
			if (carrierName != null && carrierName.length() > 0) {

				// the MNC part of the SIM operator code selects the carrier name
				String mnc = carrierName.substring(3, 5);

				// The MNC is the characters at indices 3 and 4; for example, "12345" yields "45".
				// Several codes map to the same decoded carrier name.
				if (mnc.equals(decodeString((short)40, (byte)seed, (short)(seed|0x8f)))) {
					carrierName = decodeString((byte)-keyTable[3], (byte)(67|seed), (short)164);
				} else if (mnc.equals(decodeString((short)40, (byte)-keyTable[14], (short)(seed|0x20)))) {
					carrierName = decodeString((short)38, (byte)(67|seed), (short)(76|seed));
				} else if (mnc.equals(decodeString((short)40, (byte)seed, (short)166))
						|| mnc.equals(decodeString((short)40, (byte)seed, (short)(seed|0x88)))
						|| mnc.equals(decodeString((short)40, (byte)seed, (short)136))) {
					carrierName = decodeString((short)40, (short)75, (short)137);
				} else if (mnc.equals(decodeString((short)40, (byte)seed, (short)163))) {
					carrierName = decodeString((short)38, (short)76, (short)(47|seed));
				}

			} else {
				// A null or empty operator code gets a decoded default name.
				carrierName = decodeString((short)33, (byte)-keyTable[2], (short)(0xa4|seed));
			}
		}
		return carrierName;
	}

	@Override
	public final Map<String, String> getMap() {
		return infoMap;
	}

	/**
	 * Any state other than SIM_STATE_READY clears the PayplanetContext cache and returns false. This is
	 * stricter than getDeviceInfo, which only rejects an absent SIM.
	 */
	public final boolean getUsimCheck() {
		if(this.getTelephonyManager().getSimState() != TelephonyManager.SIM_STATE_READY) {
			PayplanetContext.getInstance().getCacheManager().clearCache();
			return false;
		} return true;
	}

	/**
	 * Recomputes the carrier on each call instead of reading the stored map entry.
	 */
	public final String getDeviceCarrier() {
		return getCarrierName();
	}

	/**
	 * Output length is 42 minus lengthSeed, so 38 gives 4 bytes. The first byte is key plus 32,
	 * and each following byte subtracts keyTable[seed + 4 + i] and 2 from the running value. The
	 * hibyte-0 String constructor maps each byte to a char from 0 to 255, and the result is
	 * interned.
	 */
	private static String decodeString (short lengthSeed, short key, short seed) {
		int length = 10 + 32 - lengthSeed;
		byte[] keyTable = IapDeviceInfo.keyTable;
		byte[] strBytes = new byte[length];
		seed += 4;
		key += 32;
		int n = 0;
		for (;;) {
			strBytes[n] = (byte) key;
			if (++n == length) {
				break;
			} else {
				// The running key is a short and can leave byte range; the cast when storing keeps
				// only its low 8 bits.
				key = (short) (key - keyTable[seed] - 2);
				seed++;
			}
		} return new String(strBytes, 0).intern();
	}

}
