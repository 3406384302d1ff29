package com.igaworks.liveops.pushservice;

/**
 * Callback interface that receives a result code and a ck value.
 */
public interface IPushTracking {
	void callback(String resultCode, String ckStrVal);
}
