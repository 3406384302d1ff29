package com.igaworks.liveops.pushservice;

/**
 * Callback interface that receives a single boolean connection response result.
 */
public interface ConnectionEventListener {
	void onConnectionResponse(boolean result);
}
