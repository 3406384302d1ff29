/*
 * Callback interface through which a registration id string is handed to a listener.
 */
package com.igaworks.liveops.pushservice;

public interface RegistrationIdEventListener
{
	public void onReceiveRegistrationId(String regId);
}
