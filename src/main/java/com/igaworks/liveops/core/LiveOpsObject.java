/*
 * A LiveOps record: a class name and the JSON object the server answered with. Its getters, has,
 * isNull and put follow JSONObject, so isNull is true for an absent key as for a JSON null, and a
 * getter throws JSONException for a missing or mistyped value.
 */
package com.igaworks.liveops.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsObject {

	private String className;
	private JSONObject response = new JSONObject();

	public LiveOpsObject() {
	}

	public LiveOpsObject(String className) {
		this.className = className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setResponse(Context context, JSONObject response) {
		this.response = response;
	}

	public JSONObject getResponse() {
		return response;
	}

	public boolean has(String key) {
		return response.has(key);
	}

	public boolean isNull(String key) {
		return response.isNull(key);
	}

	public Object get(String key) throws JSONException {
		return response.get(key);
	}

	public String getString(String key) throws JSONException {
		return response.getString(key);
	}

	public int getInt(String key) throws JSONException {
		return response.getInt(key);
	}

	public long getLong(String key) throws JSONException {
		return response.getLong(key);
	}

	public double getDouble(String key) throws JSONException {
		return response.getDouble(key);
	}

	public boolean getBoolean(String key) throws JSONException {
		return response.getBoolean(key);
	}

	public void put(String key, Object value) throws JSONException {
		response.put(key, value);
	}
}
