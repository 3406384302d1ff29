/*
 * Keeps process-wide SDK state behind a lazily created singleton: the Android context, a sandbox
 * flag, a shared device-info object, a cache manager, and version and endpoint strings rebuilt on
 * demand from a static byte table. initPayplanetContext must run first, because getInstance
 * returns null until then. The endpoint getters choose between two table-derived strings by
 * sandboxMode, and only the first init call sets that flag.
 * The system properties payplanet.queryUrl and payplanet.paymentUrl, when set, name the endpoints.
 */
package com.skplanet.payplanet.iap.client;

import android.content.Context;

import com.skplanet.payplanet.internal.auth.IapDeviceInfo;
import com.skplanet.payplanet.internal.misc.CacheManager;

public class PayplanetContext {
	
/**
 * All three are static and shared by the whole process; context is replaced on every init call,
 * while instance is created only once.
 */
private static PayplanetContext instance 	 	= null;
private static Context context		  		= null;
private static IapDeviceInfo deviceInfo 		= null;

private static boolean sandboxMode = false;

/**
 * Used only masked with 119, as the decode length for the sandbox query URL.
 */
private static int key = 172;
private static final byte[] encodedStrings = new byte[] {
	13, -6, -92, 114, 14, 2, -2, 5, -55, -9, 2, 60, -6, 17, -64, 72, 1, 3, -3, 5, -11,
	-53, 55, 14, -63, 63, 9, -65, 67, -13, 26, -10, -6, 11, 8, -68, 61, -6, 17, 14, 2, -2, 5, -55, -9, 2, 60,
	-6, 17, -10, 3, 19, -70, 72, 1, 3, -3, 5, -11, -53, 55, 14, -63, 63, 9, -65, 68, 6, -14, 15, 9, -73, 61, -6,
	17, 6, -5, 4, 3, -1, 4, 2, 14, 2, -2, 5, -55, -9, 2, 60, -6, 17, -10, 3, 19, -70, 72, 1, 3, -3, 5, -11, -53,
	55, 14, -63, 63, 9, -65, 67, -13, 26, -10, -6, 11, 8, -68, 61, -6, 17, 14, 2, -2, 5, -55, -9, 2, 60, -6, 17,
	-64, 72, 1, 3, -3, 5, -11, -53, 55, 14, -63, 63, 9, -65, 68, 6, -14, 15, 9, -73, 61, -6, 17
};
/**
 * Builds both version strings once, with the same length and offset arithmetic the two version
 * getters repeat.
 */
private PayplanetContext() {
	
	final byte len1 = (byte)(encodedStrings[34] - 1);
	final byte offset1 = (byte)(encodedStrings[16] - 1);
	iapSdkVersion = decodeString(len1, offset1, (short)(offset1 | 78));
	final byte len2 = (byte)(encodedStrings[16] - 1);
	final byte offset2 = (byte)encodedStrings[5];
	iapApiVersion = decodeString(len2, offset2, (short)(offset2 - 2));
	
	cacheManager = null;
	
}

/**
 * A later call swaps in the new context but keeps the first sandboxFlag, so it cannot switch
 * environments.
 */
public static void initPayplanetContext(Context con, boolean sandboxFlag) {

	context = con;
	
	if (instance == null) {
		instance = new PayplanetContext();
		sandboxMode = sandboxFlag;
	}
}

/**
 * Returns null until initPayplanetContext has been called.
 */
public static PayplanetContext getInstance() {
	
	if (instance == null) {
		return null;
	} else {	
		return instance;
	}
}


/**
 * deviceInfo is static and built from whatever context is current at the first call; later init
 * calls do not rebuild it.
 */
public IapDeviceInfo getIapDeviceInfo() {

	if (deviceInfo == null) {
		deviceInfo = new IapDeviceInfo(context);
	}
	return deviceInfo;
}

private CacheManager cacheManager;

/**
 * Unlike deviceInfo, this is per instance, but the singleton makes it effectively one per process.
 */
public CacheManager getCacheManager() {

	if (cacheManager == null) {
		cacheManager = new CacheManager();
	}
	
	return cacheManager;
}

public boolean getSandboxMode() {
	return sandboxMode;
}

public String getSdkString() {
	if (deviceInfo == null) {
		deviceInfo = new IapDeviceInfo(context);
	}
	// Shares the lazily built static deviceInfo with getIapDeviceInfo.
	return deviceInfo.getSdkVersion();
}

public String getQueryUrl() {
	
	if (System.getProperty("payplanet.queryUrl") != null) return System.getProperty("payplanet.queryUrl");
	if (sandboxMode) {
		// Both branches start decoding from the same table entry and differ only in length and in
		// where in the table the deltas are read.
		return decodeString((byte)(key & 119), (byte)encodedStrings[22], (short)encodedStrings[3]);
	} else {
		byte off1 = (byte)encodedStrings[22];
		return decodeString((byte)33, off1, (short)(off1 & 233));
	}	
} 

public String getPaymentUrl() {
	
	if (System.getProperty("payplanet.paymentUrl") != null) return System.getProperty("payplanet.paymentUrl");
	if (sandboxMode) {
		return decodeString((byte)38, (byte)encodedStrings[22], (short)(encodedStrings[15] - 1));
	} else { 
		return decodeString((byte)35, (byte)encodedStrings[22], (short)149);
	}
}

//////////////////////////////////////////////////////
//////////// sdk version & iap api version ////////////

public String getIAP_SDK_VERSION() {
	// Recomputes the string on every call rather than returning the iapSdkVersion field.
	final byte len = (byte)(encodedStrings[34] - 1);
	final byte off1 = (byte)(encodedStrings[16] - 1);
	return decodeString(len, off1, (short)(off1 | 78));
}

public String getIAP_API_VERSION() {
	final byte len = (byte)(encodedStrings[16] - 1);
	final byte off1 = (byte)encodedStrings[5];
	return decodeString(len, off1, (short)(off1 - 2));
}

/**
 * Set once in the constructor, but neither version getter reads them.
 */
private final String iapSdkVersion;
private final String iapApiVersion;

///////////////////////////////////////////////////////////////
//////////////////// string decoding section //////////////////

private static String decodeString(final int len, final int off1, final int off2) {
	byte[] b = encodedStrings;
    // Output holds len + 1 bytes. The first byte is off1 + 49, and each later byte adds (table
    // entry - 2) to the running value, reading from index 153 - off2 onward. For example, len 2
    // reads two table entries at o and o + 1, where o = 153 - off2. The table must hold len
    // entries from o, or an ArrayIndexOutOfBoundsException is thrown.
    byte[] s = new byte[len + 1];
    int index = 0, offset = 153 - off2, lastIndex = s.length - 1;
    int hash = off1 + 49;
    do {
        s[index] = (byte)hash;
        if (index == lastIndex) {
            break;
        }
        hash += b[offset++] - 2;
        index++;
    } while (true);
    // The hibyte-0 String constructor maps each byte unsigned to a char in 0–255, and intern
    // returns the canonical shared instance.
    return new String(s, index = 0).intern();
}
}
