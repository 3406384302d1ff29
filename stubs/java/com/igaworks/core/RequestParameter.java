/*
 * Stand-in for the common library's request parameters: the app key, read from the same
 * meta-data keys the LiveOps code reads, and the ad service's user number, which this stand-in
 * never gets from an ad server and so reports as 0.
 */
package com.igaworks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class RequestParameter {

	private static RequestParameter instance;
	private final Context context;

	private RequestParameter(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized RequestParameter getATRequestParameter(Context context) {
		if (instance == null)
			instance = new RequestParameter(context);
		return instance;
	}

	public String getAppkey() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				if (ai.metaData.containsKey("adbrix_app_key"))
					return String.valueOf(ai.metaData.get("adbrix_app_key"));
				if (ai.metaData.containsKey("igaworks_app_key"))
					return String.valueOf(ai.metaData.get("igaworks_app_key"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public long getADBrixUserNo() {
		return 0;
	}
}
