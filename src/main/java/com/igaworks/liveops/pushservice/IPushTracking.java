package com.igaworks.liveops.pushservice;

/**
 * Callback interface that receives a ck value and the server response.
 */
public interface IPushTracking {
	void callback(String ck, String response);
}
