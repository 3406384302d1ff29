/*
 * Device details gathered for a request and the two forms they are sent in.
 */
package com.skplanet.payplanet.internal.auth;

import java.util.Map;

import org.json.JSONObject;

public interface ParamInfo {
	boolean getDeviceInfo();

	String toKvpString();

	JSONObject toJsonObject();

	Map<String, String> getMap();
}
