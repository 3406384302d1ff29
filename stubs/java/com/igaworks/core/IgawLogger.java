/*
 * Stand-in for the common library's logger; it has LiveOpsLogger's call shape and hands on to it.
 */
package com.igaworks.core;

import android.content.Context;

import com.igaworks.liveops.utils.LiveOpsLogger;

public class IgawLogger {

	public static void Logging(Context context, String tag, String msg, int level) {
		LiveOpsLogger.logging(context, tag, msg, level);
	}

	public static void Logging(Context context, String tag, String msg, int level, boolean isDebug) {
		LiveOpsLogger.logging(context, tag, msg, level, isDebug);
	}
}
