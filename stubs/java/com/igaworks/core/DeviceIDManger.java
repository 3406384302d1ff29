/*
 * Stand-in for the common library's device-id manager: the advertising id comes from CoreIDDAO
 * and the puid is made from it by AESGetPuid.
 */
package com.igaworks.core;

import android.content.Context;

import com.igaworks.dao.CoreIDDAO;

public class DeviceIDManger {

	private static DeviceIDManger instance;

	public static synchronized DeviceIDManger getInstance(Context context) {
		if (instance == null)
			instance = new DeviceIDManger();
		return instance;
	}

	public String getAESPuid(Context context) {
		try {
			return AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(context));
		} catch (Exception e) {
			return "";
		}
	}

	public void getAndroidADID(Context context, AdvertisingIdClient.ADIDCallbackListener listener) {
		String adid = CoreIDDAO.getInstance().getGoogleAdId(context);
		listener.onResult(adid.equals("") ? null : new AdvertisingIdClient.AdInfo(adid));
	}
}
