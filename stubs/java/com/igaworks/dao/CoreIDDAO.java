/*
 * Stand-in for the common library's id store. The advertising id belongs to a device service that
 * isn't here: this stand-in makes one random id per install and keeps it.
 */
package com.igaworks.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CoreIDDAO {

	private static final CoreIDDAO instance = new CoreIDDAO();

	public static CoreIDDAO getInstance() {
		return instance;
	}

	public synchronized String getGoogleAdId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("igaworks_core_id", Context.MODE_PRIVATE);
		String adid = sp.getString("google_ad_id", null);
		if (adid == null) {
			adid = UUID.randomUUID().toString();
			sp.edit().putString("google_ad_id", adid).commit();
		}
		return adid;
	}
}
