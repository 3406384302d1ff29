/*
 * Stand-in for the common library's helpers; LiveOpsUtils holds the same work, so these hand on
 * to it.
 */
package com.igaworks.util;

import android.content.Context;

import com.igaworks.liveops.utils.LiveOpsUtils;

public class CommonHelper {

	public static boolean checkInternetConnection(Context context) {
		return LiveOpsUtils.isNetworkConnected(context);
	}

	public static String GetKSTServerTimeAsString(Context context) {
		return LiveOpsUtils.GetKSTCreateAtAsString();
	}
}
